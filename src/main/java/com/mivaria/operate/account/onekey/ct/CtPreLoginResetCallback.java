/*
 * Only logs the provider's current pre-login status, as a short flag and in full; the SDK's data
 * is ignored and nothing is changed.
 */
package com.mivaria.operate.account.onekey.ct;

import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.support.AlLog;

class CtPreLoginResetCallback implements ResultListener {

  public final CtPreLoginStatusProvider provider;

  public CtPreLoginResetCallback(CtPreLoginStatusProvider provider) {
    this.provider = provider;
  }

  @Override
  public void onResult(String data) {
    AlLog.d("====== 3.4: reset Ct SDK pre-login status: %s", CtPreLoginStatusProvider.statusOf(provider).isSuccess());
    AlLog.v("====== 3.4: reset Ct SDK pre-login status: %s", CtPreLoginStatusProvider.statusOf(provider));
  }
}
