/*
 * Wraps Android SharedPreferences opened in private mode on AlContext's app context, which must be
 * set before any call. The static get/set overloads always go to the default file, each through a
 * fresh instance. set writes with apply(), so the value is visible in memory at once and reaches
 * disk later. The instance put methods only return an Editor, so nothing is kept until the caller
 * applies or commits it.
 */
package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

import java.util.Set;

/**
 * The SDK's own preferences: static get/set on the default file, instance(name) for others.
 */
public class SdkPreference {
    public static final String DEFAULT_NAME = "thee_operate_sdk";

    private final SharedPreferences prefs;

    private SdkPreference(String name) {
        prefs = AlContext.appContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SdkPreference instance() {
        return instance(DEFAULT_NAME);
    }

    /**
     * Each call builds a new wrapper; no instance is cached here.
     */
    public static SdkPreference instance(String name) {
        return new SdkPreference(name);
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }

    public SharedPreferences.Editor putStringSet(String key, Set<String> value) {
        return prefs.edit().putStringSet(key, value);
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        return prefs.edit().putFloat(key, value);
    }

    /**
     * If another type is stored under the same key, the SharedPreferences getter throws
     * ClassCastException instead of answering the default.
     */
    public static String get(String key, String defValue) {
        return instance().prefs.getString(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return instance().prefs.getBoolean(key, defValue);
    }

    public static int get(String key, int defValue) {
        return instance().prefs.getInt(key, defValue);
    }

    public static float get(String key, float defValue) {
        return instance().prefs.getFloat(key, defValue);
    }

    public static void set(String key, String value) {
        instance().prefs.edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        instance().prefs.edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        instance().prefs.edit().putInt(key, value).apply();
    }

    public static void set(String key, float value) {
        instance().prefs.edit().putFloat(key, value).apply();
    }
}
