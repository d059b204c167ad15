/*
 * Keeps one application context in a static field, set by init, and uses it to send named events
 * with a map payload to JavaScript listeners.
 */
package com.mivevik.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Emits device events to JavaScript
 */

public class MainEventKit {
  private static ReactApplicationContext reactContext;

  public static void init(ReactApplicationContext context) {
    reactContext = context;
  }

  public static void emit(String event, WritableMap args) {
    // Events emitted before init has run are dropped without any error.
    if (reactContext != null) {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(event, args);
    }
  }
}
