/*
 * Continues the login once the carrier pre-login finishes. On success it sets CmLoginImpl's API
 * from ClientConfig and opens the authorization page with the configured id, key and UI model. On
 * failure it passes the pre-login code and message to the login listener. Every input is captured
 * at construction, so the asynchronous result resumes the same request.
 */
package com.mivaria.operate.account.onekey.cm;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * CmUnion 预登陆接口的回调
 */
class CmPreLoginCallback implements AlListener<CmPreLoginStatus> {

    private final CmLoginImpl impl;
    private final ClientConfig config;
    private final Activity activity;
    private final LoginUiModel model;
    private final OnLoginFinishedListener listener;

    public CmPreLoginCallback(CmLoginImpl impl, ClientConfig config, Activity activity, LoginUiModel model, OnLoginFinishedListener listener) {
        this.impl = impl;
        this.config = config;
        this.activity = activity;
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<CmPreLoginStatus> result) {
        if (result.success()) {
            // The API is set before openAuthPage, so the later token callback, which calls
            // impl.getApi().login, finds it.
            impl.setApi(config.cmApi());
            impl.openAuthPage(activity, config.cmId(), config.cmKey(), model);
        } else {
            LoginContext.notifyFailure(listener, result.code(), result.message());
        }
    }

}
