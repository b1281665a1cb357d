/*
 * Handles the telecom auth page's result as a standalone callback, the same way as the inline
 * listener in CtLoginImpl.openAuthPage. A successful result is stored on impl and sent as a signed
 * login request; a failure goes to listener. In both cases the auth page is then closed and the
 * pre-login status reset.
 */
package com.mivaria.operate.account.onekey.ct;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlLog;

import java.util.HashMap;

class CtLoginResultCallback implements ResultListener {

  public final CtLoginImpl impl;
  public final LoginUiModel model;
  public final OnLoginFinishedListener listener;

  public CtLoginResultCallback(CtLoginImpl ctLoginImpl, LoginUiModel model, OnLoginFinishedListener listener) {
    this.impl = ctLoginImpl;
    this.model = model;
    this.listener = listener;
  }

  @Override
  public void onResult(String data) {
    CtLoginResult loginResult = CtLoginResult.parse(data);
    AlLog.d("====== 3.3 CtUnion callback: %s", loginResult.isSuccess());
    AlLog.v("****** 3.3 CtUnion callback: %s", loginResult.getCode());

    if (loginResult.isSuccess()) {
      // Has to come before buildAuthParams, which reads impl.loginResult.
      impl.loginResult = loginResult;
      // impl.apiUrl must already be set; the model's params are copied so they are not changed.
      impl.loginResultProvider.requestLogin(impl.apiUrl, impl.buildAuthParams(new HashMap<>(model.getRequestParams())), listener);
    } else {
      LoginContext.notifyFailure(listener, loginResult.getCode(), loginResult.getMessage());
    }

    // Close the current authorization page
    CtAuth.getInstance().finishAuthActivity();
    // Runs after both outcomes, so every auth result clears the pre-login status.
    impl.preLoginProvider.reset();
  }
}
