/*
 * Calls IntentModule's methods against Host's activity and reads back, through Robolectric's
 * shadow, the intent each one started: the settings screen, then Wi-Fi network picking. With no
 * current activity, the promise is rejected with NullPointerException.
 */
package com.mivevik.react.module.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.mivevik.react.Host;
import com.mivevik.react.Host.TestPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentModuleTest {
  @Test
  public void startsTheSystemScreensFromTheCurrentActivity() throws Exception {
    Host host = new Host();
    IntentModule intent = host.module("Intent");

    TestPromise settings = new TestPromise();
    intent.openSettingsPage(settings);
    assertNull(settings.await().error);
    // getNextStartedActivity() removes the intent it returns, so the next check sees the Wi-Fi
    // intent.
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());

    TestPromise wifi = new TestPromise();
    intent.openWifiPickPage(wifi);
    assertNull(wifi.await().error);
    assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK,
        shadowOf(host.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void rejectsWithNoCurrentActivity() throws Exception {
    Host host = new Host();
    // Clears the activity that the Host constructor set.
    host.context.setCurrentActivity(null);

    TestPromise promise = new TestPromise();
    host.<IntentModule>module("Intent").openSettingsPage(promise);
    assertTrue(promise.await().error instanceof NullPointerException);
  }
}
