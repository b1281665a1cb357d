/*
 * Reports a background pre-login result, after logging, to an OnResultListener as the code and
 * message stored on CmPreLoginStatusProvider.
 */
package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

/**
 * Sdk 预登陆回调
 */
class PreLoginSdkCallback implements GenTokenListener {

    private final CmPreLoginStatusProvider owner;
    private final OnResultListener resultListener;

    public PreLoginSdkCallback(CmPreLoginStatusProvider owner, OnResultListener resultListener) {
        this.owner = owner;
        this.resultListener = resultListener;
    }

    @Override
    public void onGetTokenComplete(int code, JSONObject json) {
        AlLog.d("====== 1.2 Pre-Login CmUnion SDK: %s", owner.isPreLoginSuccess());
        AlLog.v("****** 1.2 Pre-Login CmUnion SDK: %s", json);
        // The code argument is not forwarded, only the stored status, which the wrapping status
        // callback writes before delegating here.
        resultListener.onResult(owner.status.code, owner.status.message);
    }

}
