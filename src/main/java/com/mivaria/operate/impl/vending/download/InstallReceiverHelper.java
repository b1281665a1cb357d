/*
 * Keeps at most one package-added receiver at a time, tied to a downloaded APK path. Once a
 * package with the expected prefix is added, it deletes the APK and the receiver removes itself.
 */
package com.mivaria.operate.impl.vending.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.io.File;

/**
 * Waits for the vending app to be installed from the downloaded APK, then deletes the APK and
 * stops listening.
 */
public class InstallReceiverHelper extends BroadcastReceiver {
    private static InstallReceiverHelper registered;
    private final String apkPath;

    private InstallReceiverHelper(String apkPath) {
        this.apkPath = apkPath;
    }

    public static synchronized void register(String apkPath) {
        // Registering again unregisters the previous receiver first, so only the newest APK path
        // is watched.
        if (registered != null) {
            AlContext.appContext().unregisterReceiver(registered);
        }
        registered = new InstallReceiverHelper(apkPath);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
        filter.addDataScheme("package");
        ReceiverCompat.registerReceiver(registered, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String pkg = data == null ? "" : data.getSchemeSpecificPart();
        AlLog.v("[IMPL] installed %s", pkg);
        // Other installs are ignored and the receiver keeps listening.
        if (!pkg.startsWith("com.ssbq.")) {
            return;
        }
        if (!new File(apkPath).delete()) {
            AlLog.v("[IMPL] apk %s not deleted", apkPath);
        }
        synchronized (InstallReceiverHelper.class) {
            // A receiver that fires after it has been replaced leaves the newer one registered.
            if (registered == this) {
                AlContext.appContext().unregisterReceiver(this);
                registered = null;
            }
        }
    }
}
