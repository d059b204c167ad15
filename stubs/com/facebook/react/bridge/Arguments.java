/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    // In this stub the map holds only strings; React Native's map also holds numbers, booleans,
    // arrays and maps.
    return new WritableMap() {
      private final Map<String, String> values = new LinkedHashMap<>();

      @Override
      public void putString(String key, String value) {
        values.put(key, value);
      }

      @Override
      public String getString(String key) {
        return values.get(key);
      }

      @Override
      public String toString() {
        return values.toString();
      }
    };
  }
}
