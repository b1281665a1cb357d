/*
 * Receives the result of launching the carrier SDK's authorization page. Any code other than
 * "200087" is forwarded to the login listener as a failure, with the code parsed to an int and the
 * JSON data as text.
 */
package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.view.GenLoginPageInListener;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

/**
 * 授权页拉起回调
 */
class CmLoginPageCallback implements GenLoginPageInListener {

    private final CmLoginImpl impl;
    private final OnLoginFinishedListener listener;

    public CmLoginPageCallback(CmLoginImpl impl, OnLoginFinishedListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void onLoginPageInComplete(String code, JSONObject data) {
        AlLog.d("====== 3.3 CmUnion activity start result: %s(%s)", code, "200087");
        // "200087" is the one code that sends nothing here, leaving the flow to continue
        // elsewhere.
        if (!code.equals("200087")) {
            // parseInt throws NumberFormatException if the code is not numeric.
            LoginContext.notifyFailure(listener, Integer.parseInt(code), String.valueOf(data));
        }
    }

}
