/* Stand-in for React Native, which cannot run on this JVM: only what this library and its host call. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext context);

  /** Called by the host to build a view of this component. */
  public T createView(ThemedReactContext context) {
    // Unlike React Native, skips addEventEmitters.
    return createViewInstance(context);
  }

  /** Called by the host when a view of this component is gone for good. */
  public void onDropViewInstance(T view) {
  }
}
