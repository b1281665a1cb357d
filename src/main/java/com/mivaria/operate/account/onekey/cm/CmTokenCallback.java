/*
 * Handles the token result from the authorization page by parsing the JSON into CmLoginResult. On
 * success the result is stored on CmLoginImpl and sent to the API's login with the request params
 * and the finish listener. Otherwise the parsed code and message go to the listener as a failure.
 * Either way the auth page is then closed and the loading indicator dismissed.
 */
package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录回调
 */
class CmTokenCallback implements GenTokenListener {

    private final CmLoginImpl impl;
    private final LoginUiModel model;
    private final OnLoginFinishedListener listener;

    public CmTokenCallback(CmLoginImpl impl, LoginUiModel model, OnLoginFinishedListener listener) {
        this.impl = impl;
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void onGetTokenComplete(int code, JSONObject json) {
        CmLoginResult result = CmLoginResult.fromJson(json);
        AlLog.d("====== 3.3 CmUnion callback: %s", result.isSuccess());
        AlLog.v("****** 3.3 CmUnion callback: %s, %s", code, json);
        if (result.isSuccess()) {
            // Stored first and read back for the call, so impl holds the same result the API
            // receives.
            impl.setLoginResult(result);
            impl.getApi()
                    .login(
                            impl.getLoginResult(),
                            impl.buildParams(new HashMap<>(model.getRequestParams())),
                            listener);
        } else {
            LoginContext.notifyFailure(listener, result.code, result.message);
        }

        // 关闭授权页
        impl.getAuthHelper().quitAuthActivity();
        impl.getLoading().dismiss();
    }

}
