/*
 * Sets up the same activity and context as Host, but prints each event to standard output instead
 * of recording it. It then lists the name of every native module and view manager that MainPackage
 * creates, which are the names JavaScript looks up. Nothing is asserted.
 */
package com.mivevik.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the React Native host's part under Robolectric and prints what JavaScript can use.
 * Run it with: mvn -B test -Dtest=MainPackageExample
 */
@RunWith(RobolectricTestRunner.class)
public class MainPackageExample {
  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
    // Modules that start screens or finish the app reach the activity through this context.
    context.setCurrentActivity(activity);
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (event, data) -> System.out.println("event " + event + " " + data));

    MainPackage mainPackage = new MainPackage();
    // getName() is the key under which JavaScript finds the module, for example "ExitHandler".
    for (NativeModule module : mainPackage.createNativeModules(context)) {
      System.out.println("module " + module.getName());
    }
    for (ViewManager view : mainPackage.createViewManagers(context)) {
      System.out.println("view component " + view.getName());
    }
  }
}
