package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * Settings meant for testers and operators (api environment, simulated cloud, login tabs), kept
 * apart from the SDK's own state.
 */
public class PublicSetting {
    public static final String NAME = "thee_operate_public_setting";

    private static SharedPreferences prefs() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static int get(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }
}
