/*
 * The contract LoginContext drives for the chosen carrier. preLogin first checks the device with
 * the carriers' keys, then login opens the auth page. The pre-login status backs the masked phone
 * number.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;

/** One carrier's one-key login (China Mobile, China Telecom). */
public interface LoginImpl {
    String getAppId();

    boolean isInitialized();

    PreLoginStatus getPreLoginStatus();

    void preLogin(ClientConfig config, OnResultListener listener);

    void checkPreLoginStatus(OnResultListener listener);

    void login(Activity activity, ClientConfig config, LoginUiModel model, OnLoginFinishedListener listener);
}
