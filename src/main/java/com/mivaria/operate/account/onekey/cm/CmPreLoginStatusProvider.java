package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.report.Event;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

/**
 * China Mobile's pre-login: asks the SDK for the masked number, keeps the status (set by
 * PreLoginStatusCallback) and reports a successful pre-login. A pre-login serves one token:
 * reset() starts a new one for the next login.
 */
public class CmPreLoginStatusProvider {
    CmPreLoginStatus status = CmPreLoginStatus.fromJson(new JSONObject());
    private final Event event = new Event("onekey_cm_prelogin");
    private String appId;
    private String appKey;

    public PreLoginStatus getStatus() {
        return status;
    }

    public boolean isPreLoginSuccess() {
        return status.isSuccess();
    }

    private static GenAuthnHelper helper() {
        return GenAuthnHelper.getInstance(AlContext.appContext());
    }

    public void preLogin(String appId, String appKey, OnResultListener listener) {
        this.appId = appId;
        this.appKey = appKey;
        helper().getPhoneInfo(appId, appKey, new PreLoginStatusCallback(this, event, new PreLoginSdkCallback(this, listener)));
    }

    /** The kept status when it succeeded, else a new pre-login's. */
    public void checkPreLogin(String appId, String appKey, AlListener<CmPreLoginStatus> listener) {
        if (isPreLoginSuccess()) {
            listener.onFinished(new AlResult<>(status.code, true, status.message, status));
            return;
        }
        this.appId = appId;
        this.appKey = appKey;
        helper().getPhoneInfo(appId, appKey, new PreLoginStatusCallback(this, event, new PreLoginNowCallback(this, listener)));
    }

    public void reset() {
        status = CmPreLoginStatus.fromJson(new JSONObject());
        helper().getPhoneInfo(appId, appKey, new PreLoginStatusCallback(this, event, new ResetTokenCallback(this)));
    }
}
