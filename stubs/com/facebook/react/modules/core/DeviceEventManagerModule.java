/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  /** The JavaScript side's emitter of device events; the host hands it to the context. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
