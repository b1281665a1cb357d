/*
 * Reads values from the app's manifest meta-data. It returns null when a key is absent or the
 * lookup fails, and caches the package type after its first non-empty read.
 */
package com.mivaria.operate.impl.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;

public class DLLMetaData {
    public static final String PKG_TYPE_META_KEY = "THEE_PKG_TYPE";
    /**
     * Cache for getPkgType; while it is null or empty, every call reads the manifest again.
     */
    public static String pkgType;

    public static String getPkgType(Context ctx) {
        if (TextUtils.isEmpty(pkgType)) {
            pkgType = getMetaString(ctx, PKG_TYPE_META_KEY);
        }
        return pkgType;
    }

    public static String getMetaString(Context ctx, String key) {
        Object value = getMetaValue(ctx, key);
        // Non-string entries are turned into text, so an integer entry 5 comes back as "5".
        return value != null ? String.valueOf(value) : null;
    }

    public static Object getMetaValue(Context ctx, String key) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null && applicationInfo.metaData.containsKey(key)) {
                return applicationInfo.metaData.get(key);
            }
        } catch (Throwable t) {
            // Any Throwable, including a missing package, is logged and ends in null, the same
            // result as a missing key.
            AlLog.e(t, "read meta '%s' error:", key, t.getMessage());
        }
        return null;
    }
}
