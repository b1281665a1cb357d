/*
 * Receives the result of a token reset and only logs it along with the provider's pre-login
 * success flag; it changes no state and notifies no listener.
 */
package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

/**
 * 重置 token
 */
class ResetTokenCallback implements GenTokenListener {

    private final CmPreLoginStatusProvider owner;

    public ResetTokenCallback(CmPreLoginStatusProvider owner) {
        this.owner = owner;
    }

    @Override
    public void onGetTokenComplete(int code, JSONObject json) {
        AlLog.d("====== 5.0 CmUnion reset token: %s", owner.isPreLoginSuccess());
        AlLog.v("****** 5.0 CmUnion reset token: %s", json);
    }

}
