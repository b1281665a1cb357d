/*
 * After SDK pre-login, reports to an OnResultListener the code and message already stored in the
 * provider. The raw SDK data is only logged, so the status must be stored before this runs.
 */
package com.mivaria.operate.account.onekey.ct;

import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.support.AlLog;

class CtSdkPreLoginCallback implements ResultListener {

  public final CtPreLoginStatusProvider provider;
  public final OnResultListener listener;

  public CtSdkPreLoginCallback(CtPreLoginStatusProvider provider, OnResultListener listener) {
    this.provider = provider;
    this.listener = listener;
  }

  @Override
  public void onResult(String data) {
    AlLog.d("====== 1.2 Pre-Login Ct SDK: %s", CtPreLoginStatusProvider.isSuccess(provider));
    AlLog.v("****** 1.2 Pre-Login Ct SDK: %s", data);
    // Reads the stored code directly and the message through getMessage.
    listener.onResult(CtPreLoginStatusProvider.statusOf(provider).code, CtPreLoginStatusProvider.statusOf(provider).getMessage());
  }
}
