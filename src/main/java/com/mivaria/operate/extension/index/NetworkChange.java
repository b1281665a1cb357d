/*
 * Reports an activity's network type to its observer each time the system's default network comes
 * or goes and the type has changed. register keeps one callback per activity in a shared map and
 * unregister takes it out again, so calls for the same activity must be paired. Each callback
 * re-reads the type on the UI thread and tells the observer only when the type differs from the
 * last one it saw.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.mivaria.operate.support.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells an activity's observer, on the UI thread, the network state ("none", "wifi", "mobile",
 * "ethernet", "other") each time it changes while registered.
 */
public class NetworkChange {
    /**
     * Keyed by activity: at most one callback per activity, replaced by register and removed by
     * unregister.
     */
    private static final Map<Activity, ConnectivityManager.NetworkCallback> CALLBACKS = new HashMap<>();

    public interface NetStateChangeObserver {
        void onNetStateChange(String state);
    }

    /** Registers observer for activity, in place of the one registered before. */
    public static void register(final Activity activity, final NetStateChangeObserver observer) {
        // Dropping the earlier callback first keeps two callbacks from both reporting to observers
        // of the same activity.
        unregister(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            // Starts at the type at registration, so a first callback that finds the same type,
            // such as wifi lost and regained, tells nothing.
            private String lastState = Device.networkType().name;

            @Override
            public void onAvailable(Network network) {
                changed();
            }

            @Override
            public void onLost(Network network) {
                changed();
            }

            private void changed() {
                // Both events land here; the type is read again rather than taken from the Network
                // given, and lastState is read and written only inside this UI-thread runnable.
                activity.runOnUiThread(() -> {
                    String state = Device.networkType().name;
                    if (!state.equals(lastState)) {
                        lastState = state;
                        observer.onNetStateChange(state);
                    }
                });
            }
        };
        cm.registerDefaultNetworkCallback(callback);
        CALLBACKS.put(activity, callback);
    }

    public static void unregister(Activity activity) {
        // The callback leaves the map before it is unregistered, so a second unregister for the
        // same activity returns at once.
        ConnectivityManager.NetworkCallback callback = CALLBACKS.remove(activity);
        if (callback == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            cm.unregisterNetworkCallback(callback);
        }
    }
}
