/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a view manager setter of the prop that JavaScript sets under name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
  String name();

  /**
   * React Native also offers defaultInt.
   */
  boolean defaultBoolean() default false;
}
