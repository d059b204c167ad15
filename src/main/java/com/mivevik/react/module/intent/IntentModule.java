/*
 * Exposes to React Native, under the name Intent, two promise methods that each start a system
 * screen from the current activity: the general settings page or the Wi-Fi network picker. Each
 * resolves with null once the activity start call returns, and rejects with the thrown error
 * otherwise.
 */
package com.mivevik.react.module.intent;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class IntentModule extends ReactContextBaseJavaModule {

    public IntentModule (ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Intent";
    }


    @ReactMethod
    public void openSettingsPage(Promise promise) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            // If there is no current activity, this call throws on the null result and the catch
            // rejects the promise, so callers see a rejection rather than a silent no-op.
            getCurrentActivity().startActivity(intent);
            if (promise != null) {
                promise.resolve(null);
            }
        } catch (Throwable error) {
            error.printStackTrace();

            if (promise != null) {
                promise.reject(error);
            }
        }
    }

    @ReactMethod
    public void openWifiPickPage(Promise promise) {
        try {
            Intent intent = new Intent();
            intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
            getCurrentActivity().startActivity(intent);
            if (promise != null) {
                promise.resolve(null);
            }
        } catch (Throwable error) {
            error.printStackTrace();

            if (promise != null) {
                promise.reject(error);
            }
        }

    }


}
