/*
 * register puts one process-wide receiver on the app context for package added and replaced
 * broadcasts. When one of them names a "com.ssbq." package, onReceive sets
 * PlatformHelper.foundVendingApp, so isVendingAppInstalled(false) answers true without querying
 * the package manager. register and unregister are synchronized on the class and guard the static
 * field, so a second register does nothing and a register after unregister makes a new receiver.
 */
package com.mivaria.operate.action.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

/**
 * Hears the system installer finish: once a vending app ("com.ssbq.*") is added, it counts as
 * installed and the receiver is removed again.
 */
public class InstallReceiverHelper extends BroadcastReceiver {
    private static InstallReceiverHelper receiver;

    /** Registers the receiver unless it is registered already. */
    public static synchronized void register() {
        if (receiver != null) {
            return;
        }
        receiver = new InstallReceiverHelper();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // These broadcasts carry "package:" URIs; a filter without the scheme would match none of
        // them.
        filter.addDataScheme("package");
        AlContext.appContext().registerReceiver(receiver, filter);
    }

    public static synchronized void unregister() {
        if (receiver != null) {
            AlContext.appContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For "package:com.ssbq.vending" the scheme-specific part is "com.ssbq.vending".
        String pkg = data == null ? "" : data.getSchemeSpecificPart();
        AlLog.v("[install] %s %s", intent.getAction(), pkg);
        if (pkg != null && pkg.startsWith(PlatformHelper.PACKAGE_PREFIX)) {
            PlatformHelper.foundVendingApp = true;
            // Other packages leave the receiver registered, so it keeps listening until a vending
            // app arrives.
            unregister();
        }
    }
}
