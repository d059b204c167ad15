/*
 * Exposes RtspPlayerView to JavaScript as the RtspPlayer component, forwarding the url and playing
 * props to it and releasing the view when React drops the instance.
 */
package com.mivevik.react.component.rtsp;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RtspPlayerViewManager extends SimpleViewManager<RtspPlayerView> {

  @Override
  protected RtspPlayerView createViewInstance(ThemedReactContext context) {
    return new RtspPlayerView(context);
  }

  private ReactApplicationContext reactContext;

  public RtspPlayerViewManager(ReactApplicationContext context) {
    reactContext = context;
  }


  @ReactProp(name = "url")
  public void setUrl(RtspPlayerView view, String url) {
    // Each url update closes any open stream and opens the new url.
    view.setUrl(url);
  }

  /**
   * When JavaScript gives no value, playing is true, so setting only the url starts the stream.
   */
  @ReactProp(defaultBoolean = true, name = "playing")
  public void setPlaying(RtspPlayerView view, boolean playing) {
    view.setPlaying(playing);
  }

  /**
   * The view is gone for good, so its stream stops and its surfaces are freed.
   */
  @Override
  public void onDropViewInstance(RtspPlayerView view) {
    super.onDropViewInstance(view);
    view.release();
  }

  @Override
  public String getName() {
    return "RtspPlayer";
  }
}
