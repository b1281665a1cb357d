/*
 * Answers yes/no questions about the platform through the app context from AlContext. It checks
 * whether an activity can still be used, whether a connected network exists, whether a permission
 * is granted, whether a package is installed, and whether an intent has a handler. A lookup that
 * finds nothing answers false instead of failing.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Plain checks on the device and the app's state.
 */
public class AlChecker {
    public static final String VENDING_PACKAGE = "com.ssbq.vending";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isActivityValid(Activity activity) {
        // Null, finishing and destroyed activities all count as unusable, so callers can skip UI
        // work on them.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isNetworkValid() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isPermissionGranted(String permission) {
        return AlContext.appContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws when the package is absent, and any exception here counts as
            // not installed.
            AlContext.appContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isVendingAppInstalled() {
        return isAppInstalled(VENDING_PACKAGE);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(WECHAT_PACKAGE);
    }

    public static boolean isIntentSupported(Intent intent) {
        return !AlContext.appContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isActionSupported(String action, String packageName) {
        return isIntentSupported(new Intent(action).setPackage(packageName));
    }
}
