package com.mivaria.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/** The SIM's carrier by its mobile network code, and which one-key login serves it. */
public class MNC {

    /** The SIM operator code (MCC+MNC, e.g. "46000"), "" without a SIM. */
    public static String simOperator() {
        TelephonyManager manager = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** The one-key login of the SIM's carrier, null when none serves it (no carrier's login is joined in this build). */
    static LoginImpl createImpl(String appId) {
        AlLog.d("[onekey] carrier %s: no one-key login joined for it, app %s", simOperator(), appId);
        return null;
    }

    /** Logs which carrier's service runs the login and the SIM's operator code. */
    public static void showP3rdAndMNC(int resId) {
        AlLog.d("[onekey] %s, MNC %s", Res.getString(resId), simOperator());
    }
}
