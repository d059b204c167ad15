/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.bridge;

/** Settles the JavaScript promise of a module method call; the host implements it. */
public interface Promise {
  void resolve(Object value);

  /**
   * React Native's Promise also has reject overloads taking a code and message.
   */
  void reject(Throwable throwable);
}
