/*
 * Exposes FullscreenView to JavaScript as the Fullscreen component and forwards its one boolean
 * prop to the view, which applies it to the activity window.
 */
package com.mivevik.react.component.fullscreen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class FullscreenViewManager extends SimpleViewManager<FullscreenView> {

  @Override
  protected FullscreenView createViewInstance(ThemedReactContext context) {
    return new FullscreenView(context);
  }

  private ReactApplicationContext reactContext;

  public FullscreenViewManager(ReactApplicationContext context) {
    reactContext = context;
  }


  /**
   * Defaults to false when JS omits it.
   */
  @ReactProp(defaultBoolean = false, name = "fullscreen")
  public void setFullscreen(FullscreenView view, boolean fullscreen) {
    // The window state is rewritten on each prop update, so toggling the prop switches between the
    // two states.
    view.setFullscreen(fullscreen);
  }

  @Override
  public String getName() {
    return "Fullscreen";
  }
}
