/*
 * Final step of an immediate pre-login. Apart from logging, it ignores the raw code and JSON and
 * reports the status stored on CmPreLoginStatusProvider, turning its code, success flag and
 * message into an AlResult for the listener.
 */
package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

/**
 * 2.1.1 立刻预登陆
 */
class PreLoginNowCallback implements GenTokenListener {

    private final CmPreLoginStatusProvider owner;
    private final AlListener listener;

    public PreLoginNowCallback(CmPreLoginStatusProvider owner, AlListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onGetTokenComplete(int code, JSONObject json) {
        AlLog.d("====== 2.1.1 CmUnion preLogin now: %s", owner.isPreLoginSuccess());
        AlLog.v("****** 2.1.1 CmUnion preLogin now: %s", json);
        // owner.status is read instead of the code argument, so the result reflects what the
        // wrapping status callback parsed from this response.
        listener.onFinished(new AlResult<>(owner.status.code, owner.isPreLoginSuccess(), owner.status.message));
    }

}
