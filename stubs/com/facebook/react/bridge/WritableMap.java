/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);

  String getString(String key);
}
