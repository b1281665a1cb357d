package com.mivaria.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;

/**
 * Registers broadcast receivers on the application context, as receivers that only hear the app's
 * own broadcasts where the system asks for that choice (Android 13 and later).
 */
public class ReceiverCompat {

    /** Unregister through the Application ({@code activity.getApplication().unregisterReceiver}). */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = AlContext.appContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
