/*
 * Plays the React Native host's role for module and view tests. It builds a resumed Robolectric
 * activity and wraps it in a context whose event emitter appends each event to a shared list, then
 * registers every MainPackage module and view manager by name. Tests get modules and views through
 * module() and view(), start some work, then block in await() until a given event string appears,
 * because modules emit from their own threads. TestPromise lets a test wait for a method's result
 * in the same way.
 */
package com.mivevik.react;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the React Native host's part for the tests: an activity, the context around it, MainPackage's
 * modules and views, and an emitter that records each event as "Module TYPE result".
 */
public class Host {
  public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  public final ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
  public final Map<String, NativeModule> modules = new HashMap<>();
  public final Map<String, ViewManager> views = new HashMap<>();
  private final List<String> events = new ArrayList<>();

  public Host() {
    context.setCurrentActivity(activity);
    // Each emitted map becomes a line such as "SocketTcpClient RECV hi", or "SocketUdpServer STOP"
    // when it has no result. The lock and notifyAll() wake any thread waiting in await().
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (event, data) -> {
      WritableMap map = (WritableMap) data;
      String result = map.getString("result");
      synchronized (events) {
        events.add(event + " " + map.getString("type") + (result == null ? "" : " " + result));
        events.notifyAll();
      }
    });
    MainPackage mainPackage = new MainPackage();
    for (NativeModule module : mainPackage.createNativeModules(context)) {
      modules.put(module.getName(), module);
    }
    for (ViewManager view : mainPackage.createViewManagers(context)) {
      views.put(view.getName(), view);
    }
  }

  /**
   * The cast is unchecked, so a wrong type argument fails with ClassCastException at the caller's
   * assignment. An unknown name returns null.
   */
  @SuppressWarnings("unchecked")
  public <T> T module(String name) {
    return (T) modules.get(name);
  }

  public android.view.View view(String name) {
    // An unknown name makes views.get() return null, and createView then throws
    // NullPointerException.
    return views.get(name).createView(new ThemedReactContext(context));
  }

  public List<String> events() {
    synchronized (events) {
      // Returns a copy, so the caller can read it while module threads keep appending.
      return new ArrayList<>(events);
    }
  }

  /** Waits up to 5 s for an event (from the modules' own threads) and returns all events so far. */
  public List<String> await(String event) throws InterruptedException {
    // Waits in 50 ms slices against one fixed deadline, so a wake-up for some other event only
    // rechecks the list. The match is on the whole string.
    long end = System.currentTimeMillis() + 5000;
    synchronized (events) {
      while (!events.contains(event) && System.currentTimeMillis() < end) {
        events.wait(50);
      }
      assertTrue("no " + event + " in " + events, events.contains(event));
      return new ArrayList<>(events);
    }
  }

  /** A promise that JavaScript would hold. */
  public static class TestPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public Object value;
    public Throwable error;

    @Override
    public void resolve(Object value) {
      // Each field is written before countDown(), so it is visible to the thread that returns from
      // await().
      this.value = value;
      settled.countDown();
    }

    @Override
    public void reject(Throwable error) {
      this.error = error;
      settled.countDown();
    }

    public TestPromise await() throws InterruptedException {
      // After 10 s without resolve or reject, the test fails here.
      assertTrue("promise not settled", settled.await(10, TimeUnit.SECONDS));
      return this;
    }
  }
}
