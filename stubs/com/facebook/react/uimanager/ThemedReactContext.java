/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.uimanager;

import android.app.Activity;
import android.content.ContextWrapper;

import com.facebook.react.bridge.ReactApplicationContext;

/** The context that views are built in; its current activity is the application context's. */
public class ThemedReactContext extends ContextWrapper {
  private final ReactApplicationContext reactApplicationContext;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    this.reactApplicationContext = reactApplicationContext;
  }

  public Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }
}
