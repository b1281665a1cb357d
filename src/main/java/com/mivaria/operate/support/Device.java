/*
 * Reports facts about the device: build model and versions captured at class load, the active
 * network's transport, heuristic checks on system properties and build fields, and the maker's
 * name. networkType prefers NetworkCapabilities and falls back to AlChecker's connectivity check
 * when none are available.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Facts about the device.
 */
public class Device {
    public static final String Model = Build.MODEL;
    public static final String SystemVersion = Build.VERSION.RELEASE;
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public enum NetworkType {
        NONE("none"), WIFI("wifi"), MOBILE("mobile"), ETHERNET("ethernet"), OTHER("other");

        public final String name;

        NetworkType(String name) {
            this.name = name;
        }
    }

    public static NetworkType networkType() {
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            // With no capabilities, because the manager or active network is missing, the result
            // is still OTHER when the older check sees a connection, and NONE otherwise.
            return AlChecker.isNetworkValid() ? NetworkType.OTHER : NetworkType.NONE;
        }
        // Transports are tested in this order, so a network with both wifi and cellular reports
        // WIFI.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.MOBILE;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return NetworkType.ETHERNET;
        }
        return NetworkType.OTHER;
    }

    public static boolean noAvailableNetwork() {
        return !AlChecker.isNetworkValid();
    }

    /** HarmonyOS NEXT's Android compatibility layer. */
    public static boolean isOhNext() {
        return "HarmonyOS".equalsIgnoreCase(System.getProperty("os.name", ""))
                || !TextUtils.isEmpty(System.getProperty("ro.build.isulad", ""));
    }

    public static boolean isEmulator() {
        // A null fingerprint becomes "", and lowercasing makes the generic and emulator matches
        // case-insensitive.
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase(Locale.ROOT);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    public static String romType() {
        // Lowercased with the root locale so that results compare alike in any device language,
        // and "" when the maker is unknown.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }
}
