/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<Class<?>, Object> jsModules = new HashMap<>();
  private Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Set by the host when an activity comes to the front. */
  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public <T> T getJSModule(Class<T> moduleInterface) {
    // An interface never set gives null in this stub; React Native gets the module from its bridge
    // instead.
    return moduleInterface.cast(jsModules.get(moduleInterface));
  }

  /** Set by the host: the JavaScript side of a module, such as the device event emitter. */
  public <T> void setJSModule(Class<T> moduleInterface, T module) {
    jsModules.put(moduleInterface, module);
  }
}
