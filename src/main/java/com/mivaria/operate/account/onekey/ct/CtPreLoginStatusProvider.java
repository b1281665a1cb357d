package com.mivaria.operate.account.onekey.ct;

import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.report.Event;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import cn.com.chinatelecom.account.sdk.CtAuth;

/**
 * China Telecom's pre-login: asks the SDK for the masked number and an access code, keeps the
 * status, and reports a successful pre-login. An access code serves one login: reset() starts
 * a new pre-login for the next.
 */
public class CtPreLoginStatusProvider {
    private CtPreLoginStatus status = CtPreLoginStatus.parse("{}");
    private final Event event = new Event("onekey_ct_prelogin");

    static void setStatus(CtPreLoginStatusProvider provider, CtPreLoginStatus status) {
        provider.status = status;
    }

    static CtPreLoginStatus statusOf(CtPreLoginStatusProvider provider) {
        return provider.status;
    }

    static boolean isSuccess(CtPreLoginStatusProvider provider) {
        return provider.status.isSuccess();
    }

    public PreLoginStatus getStatus() {
        return status;
    }

    public void preLogin(String ctKey, String serviceName, OnResultListener listener) {
        CtAuth.getInstance().requestPreLogin(new CtPreLoginEventCallback(this, event, new CtSdkPreLoginCallback(this, listener)));
    }

    /** The kept status when it succeeded, else a new pre-login's. */
    public void checkPreLogin(AlListener<CtPreLoginStatus> listener) {
        if (status.isSuccess()) {
            listener.onFinished(new AlResult<>(status.code, true, status.getMessage(), status));
            return;
        }
        CtAuth.getInstance().requestPreLogin(new CtPreLoginEventCallback(this, event, new CtSdkPreLoginFinishCallback(this, listener)));
    }

    public void reset() {
        status = CtPreLoginStatus.parse("{}");
        CtAuth.getInstance().requestPreLogin(new CtPreLoginEventCallback(this, event, new CtPreLoginResetCallback(this)));
    }
}
