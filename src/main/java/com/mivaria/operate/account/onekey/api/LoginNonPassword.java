package com.mivaria.operate.account.onekey.api;

import android.app.Activity;

import com.mivaria.operate.account.onekey.main.LoginContext;

/** The one-key login's entry: init once, ask whether this device's carrier supports it, log in. */
public class LoginNonPassword {

    public static boolean isInitialized() {
        return LoginContext.getInstance().isInitialized();
    }

    public static void init(Options options, Client client, OnResultListener listener) {
        LoginContext.getInstance().init(options, client, listener);
    }

    /** Pre-logs in with the carrier; code 0 when the number can log in with one key. */
    public static void canSupport(OnResultListener listener) {
        LoginContext.getInstance().canSupport(listener);
    }

    /** The masked number of the last successful pre-login, "" when none. */
    public static String getMaskedPhone() {
        return LoginContext.getInstance().getMaskedPhone();
    }

    public static void login(Activity activity, OnLoginFinishedListener listener, LoginUiModel model) {
        LoginContext.getInstance().login(activity, listener, model);
    }
}
