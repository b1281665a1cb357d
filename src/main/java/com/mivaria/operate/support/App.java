/*
 * Reads facts about the host app and the vending app from the package manager: package name,
 * versions, runtime, and the signing certificate digest. It also hands an APK to the installer.
 * packageInfo turns a failed lookup into null, and each caller turns that null into a default. The
 * vending version name is kept in a static field, which vendingAppVersionName refreshes and
 * vendingAppVersionNameCache reuses.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.mivaria.operate.support.security.Sign;

import java.io.File;

/**
 * Facts about the host app and the vending app.
 */
public class App {
    private static String vendingVersionNameCache;

    public static String packageName() {
        return AlContext.appContext().getPackageName();
    }

    public static ApplicationInfo applicationInfo() {
        return AlContext.appContext().getApplicationInfo();
    }

    private static PackageInfo packageInfo(String packageName, int flags) {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception e) {
            return null;
        }
    }

    public static String versionName() {
        PackageInfo info = packageInfo(packageName(), 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static long versionCode() {
        PackageInfo info = packageInfo(packageName(), 0);
        return info == null ? 0 : info.getLongVersionCode();
    }

    /** The runtime the app runs on: "art" or "dalvik". */
    public static String runtime() {
        String vm = System.getProperty("java.vm.version", "");
        // Dalvik reports a 1.x VM version and ART reports 2.x or later. So "1.6.0" gives dalvik,
        // while "2.1.0" or an unset property gives art.
        return vm.startsWith("1") ? "dalvik" : "art";
    }

    /** md5 of the app's first signing certificate, "" when it has none. */
    @SuppressWarnings("deprecation")
    public static String certMd5() {
        PackageInfo info = packageInfo(packageName(), PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return "";
        }
        // Only the first certificate is hashed, so an app with several signers is identified by
        // that one alone.
        return Sign.md5(info.signatures[0].toByteArray());
    }

    public static String vendingAppVersionName() {
        PackageInfo info = packageInfo(AlChecker.VENDING_PACKAGE, 0);
        // The field is written on every call, with "" when the app is absent. After the first read
        // it is therefore non-null, and vendingAppVersionNameCache never refreshes it.
        vendingVersionNameCache = info == null || info.versionName == null ? "" : info.versionName;
        return vendingVersionNameCache;
    }

    /** The vending app's version name as last read, read now when never read. */
    public static String vendingAppVersionNameCache() {
        return vendingVersionNameCache != null ? vendingVersionNameCache : vendingAppVersionName();
    }

    public static long vendingAppVersionCode() {
        PackageInfo info = packageInfo(AlChecker.VENDING_PACKAGE, 0);
        // -1 marks an absent vending app, unlike the 0 that versionCode returns.
        return info == null ? -1 : info.getLongVersionCode();
    }

    /** Hands the APK to the system installer; false when it can't be handed on. */
    public static boolean install(File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        try {
            Context context = AlContext.appContext();
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            AlLog.e(e, "install %s on %d", apk, Build.VERSION.SDK_INT);
            return false;
        }
    }
}
