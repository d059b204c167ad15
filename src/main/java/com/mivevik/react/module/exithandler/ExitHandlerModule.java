/*
 * Exposed to JavaScript as "ExitHandler", exit() disconnects the TCP client and stops the UDP
 * server through the instances that self() returns. It then finishes the current activity and
 * settles the promise once, either resolving it or rejecting it.
 */
package com.mivevik.react.module.exithandler;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mivevik.react.module.socket.SocketTcpClientModule;
import com.mivevik.react.module.socket.SocketUdpServerModule;

/**
 * Bridge module that closes the app's connections and its screen.
 */
public class ExitHandlerModule extends ReactContextBaseJavaModule {

    public ExitHandlerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ExitHandler";
    }

    @ReactMethod
    public void exit(Promise promise) {
        try {
            // Null promises are passed here, so the outcome is reported only through this call's
            // own promise.
            SocketTcpClientModule.self().disconnect(null);
            SocketUdpServerModule.self().stop(null);
            // With no current activity this throws NullPointerException. Both connections have
            // already been closed by then, and the catch rejects the promise.
            getCurrentActivity().finish();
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
