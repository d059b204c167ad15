/*
 * Registers the app's native code with React Native: five native modules and two view managers,
 * all built around the same application context. Both factory methods also hand that context to
 * MainEventKit, so static event emission works whichever method React calls first.
 */
package com.mivevik.react;

import com.mivevik.react.component.fullscreen.FullscreenViewManager;
import com.mivevik.react.component.rtsp.RtspPlayerViewManager;
import com.mivevik.react.module.exithandler.ExitHandlerModule;
import com.mivevik.react.module.intent.IntentModule;
import com.mivevik.react.module.socket.SocketTcpClientModule;
import com.mivevik.react.module.socket.SocketUdpServerModule;
import com.mivevik.react.module.yuv.YuvModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class MainPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    MainEventKit.init(reactContext);
    // Each call creates fresh module instances that share the given context.
    List<NativeModule> modules = new ArrayList<>();

    modules.add(new SocketTcpClientModule(reactContext));
    modules.add(new SocketUdpServerModule(reactContext));
    modules.add(new ExitHandlerModule(reactContext));
    modules.add(new IntentModule(reactContext));
    modules.add(new YuvModule(reactContext));

    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    MainEventKit.init(reactContext);
    List<ViewManager> views = new ArrayList<>();
    // The managers' getName values, RtspPlayer and Fullscreen, are the component names JavaScript
    // uses.
    views.add(new RtspPlayerViewManager(reactContext));
    views.add(new FullscreenViewManager(reactContext));

    return views;
  }

}
