/*
 * Finds installed vending apps by querying activities for a route action and keeping packages with
 * the vending prefix, then picks which of them launch intents target. queryVendingApps also sets
 * the static foundVendingApp flag, which isVendingAppInstalled uses as a cache when no recheck is
 * asked for. It also tests whether the installed vending version is newer than 1.2.4.0.
 */
package com.mivaria.operate.impl.vending.action;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class VendingAppChecker {

    public static final String VENDING_PACKAGE = "com.ssbq.vending";
    public static final String PACKAGE_PREFIX = "com.ssbq.";
    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";

    /**
     * Only ever set to true, inside queryVendingApps, when a package with the prefix is found.
     */
    public static boolean foundVendingApp;

    /**
     * 为 true 时总是重新查询；否则已找到过时直接返回
     */
    public static boolean isVendingAppInstalled(boolean recheck) {
        if (recheck || !foundVendingApp) {
            List<String> appList = queryVendingApps();
            return !appList.isEmpty();
        }
        return foundVendingApp;
    }

    /**
     * Only activities matching the default category count, and packages outside the prefix are
     * logged but dropped.
     */
    public static List<String> queryVendingApps() {
        PackageManager pm = AlContext.appContext().getPackageManager();
        Intent intent = new Intent(ROUTE_ACTION);
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        List<String> packages = new ArrayList<>();
        for (ResolveInfo resInfo : resolves) {
            String pkgName = resInfo.activityInfo.packageName;
            AlLog.i("queryAction pkg %s", pkgName);
            if (pkgName.startsWith(PACKAGE_PREFIX)) {
                VendingAppChecker.foundVendingApp = true;
                packages.add(pkgName);
            }
        }
        return packages;
    }

    /**
     * Choice order: a single app is returned only if it is the device default. With several apps,
     * the device default wins, then the default vending package, then the alphabetically first.
     * For example ["com.ssbq.b", "com.ssbq.a"] with no default gives "com.ssbq.a".
     */
    public static String choosePackage() {
        List<String> apps = queryVendingApps();
        String defPkg = ImplOpeProvider.getInstance().getDeviceModel().vendingPackage;
        if (apps.isEmpty()) {
            return "";
        }
        if (apps.size() == 1) {
            // 只有一个时须与设备默认包名一致
            if (apps.contains(defPkg)) {
                return apps.get(0);
            }
            return "";
        }
        if (!TextUtils.isEmpty(defPkg) && apps.contains(defPkg)) {
            return defPkg;
        }
        if (apps.contains(VENDING_PACKAGE)) {
            return VENDING_PACKAGE;
        }
        Collections.sort(apps);
        return apps.get(0);
    }

    /**
     * 1.2.4.0 以上为新版本
     */
    public static boolean isNewVendingVersion() {
        String vendingVers = App.vendingAppVersionName();
        if (TextUtils.isEmpty(vendingVers)) {
            return false;
        }
        String[] parts = vendingVers.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        int[] numbers = new int[4];
        try {
            numbers[0] = Integer.parseInt(parts[0]);
            numbers[1] = Integer.parseInt(parts[1]);
            numbers[2] = Integer.parseInt(parts[2]);
            numbers[3] = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            return false;
        }
        return numbers[0] > 1 || (numbers[0] == 1 && (numbers[1] > 2 || (numbers[1] == 2 && (numbers[2] > 4 || (numbers[2] == 4 && numbers[3] > 0)))));
    }
}
