package com.mivaria.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mivaria.operate.account.onekey.cm.CmLoginImpl;
import com.mivaria.operate.account.onekey.ct.CtLoginImpl;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

/** The SIM's carrier by its mobile network code, and which one-key login serves it. */
public class MNC {
    /** The service name the one-key logins run under. */
    static final String SERVICE = "onekey";

    /** The SIM operator code (MCC+MNC, e.g. "46000"), "" without a SIM. */
    public static String simOperator() {
        TelephonyManager manager = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        return operator == null ? "" : operator;
    }

    /**
     * The one-key login of the SIM's carrier: China Mobile (46000, 46002, 46004, 46007, 46008),
     * China Telecom (46003, 46005, 46011); null for others (China Unicom has none).
     */
    static LoginImpl createImpl(String appId) {
        String operator = simOperator();
        switch (operator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return new CmLoginImpl(appId, SERVICE);
            case "46003":
            case "46005":
            case "46011":
                return new CtLoginImpl(appId, SERVICE);
            default:
                AlLog.d("[onekey] carrier %s has no one-key login", operator);
                return null;
        }
    }

    /** Logs which carrier's service runs the login and the SIM's operator code. */
    public static void showP3rdAndMNC(int resId) {
        AlLog.d("[onekey] %s, MNC %s", Res.getString(resId), simOperator());
    }
}
