package com.mivaria.operate.action;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the vending apps on the device (packages "com.ssbq.*" that answer the route action) and
 * which one the SDK's intents go to.
 */
public class PlatformHelper {
    public static final String VENDING_PACKAGE = "com.ssbq.vending";
    public static final String PACKAGE_PREFIX = "com.ssbq.";
    /** Key of the vending app's own package among the ids it hands the game. */
    public static final String HOST_PACKAGE_KEY = "hostPackageName";

    public static boolean foundVendingApp;

    /** With recheck false a vending app found once counts as still there. */
    public static boolean isVendingAppInstalled(boolean recheck) {
        if (recheck || !foundVendingApp) {
            return !queryVendingApps().isEmpty();
        }
        return true;
    }

    public static List<String> queryVendingApps() {
        PackageManager pm = AlContext.appContext().getPackageManager();
        List<ResolveInfo> resolves = pm.queryIntentActivities(
                new Intent(VendingAppAction.ACTION_ROUTE), PackageManager.MATCH_DEFAULT_ONLY);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : resolves) {
            String pkg = info.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkg);
            if (pkg.startsWith(PACKAGE_PREFIX) && !packages.contains(pkg)) {
                foundVendingApp = true;
                packages.add(pkg);
            }
        }
        return packages;
    }

    /**
     * The vending app the intents are pinned to, "" to leave them implicit: the one that ran the
     * game when it is installed; a single installed one only when it is that one; else
     * com.ssbq.vending, else the first by name.
     */
    public static String getVendingPackage() {
        List<String> apps = queryVendingApps();
        String hostPkg = OperateProvider.getInstance().getRunParams().get(HOST_PACKAGE_KEY);
        if (apps.isEmpty()) {
            return "";
        }
        if (apps.size() == 1) {
            return apps.get(0).equals(hostPkg) ? hostPkg : "";
        }
        if (!TextUtils.isEmpty(hostPkg) && apps.contains(hostPkg)) {
            return hostPkg;
        }
        if (apps.contains(VENDING_PACKAGE)) {
            return VENDING_PACKAGE;
        }
        Collections.sort(apps);
        return apps.get(0);
    }
}
