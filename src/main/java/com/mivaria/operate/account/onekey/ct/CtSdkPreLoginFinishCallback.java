/*
 * After SDK pre-login, passes the provider's stored status to an AlListener as an AlResult made of
 * code, success flag and message. The raw data is only logged, so the status must already be
 * stored.
 */
package com.mivaria.operate.account.onekey.ct;

import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;

class CtSdkPreLoginFinishCallback implements ResultListener {

  public final CtPreLoginStatusProvider provider;
  public final AlListener listener;

  public CtSdkPreLoginFinishCallback(CtPreLoginStatusProvider provider, AlListener listener) {
    this.provider = provider;
    this.listener = listener;
  }

  @Override
  public void onResult(String data) {
    AlLog.d("====== 2.1.1 Ct SDK preLogin: %s", CtPreLoginStatusProvider.isSuccess(provider));
    AlLog.v("****** 2.1.1 Ct SDK preLogin: %s", data);
    // The listener is a raw AlListener, so the result type is not checked at compile time.
    listener.onFinished(new AlResult<>(CtPreLoginStatusProvider.statusOf(provider).code, CtPreLoginStatusProvider.isSuccess(provider), CtPreLoginStatusProvider.statusOf(provider).getMessage()));
  }
}
