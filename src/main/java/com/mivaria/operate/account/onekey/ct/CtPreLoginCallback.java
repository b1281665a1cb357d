/*
 * Continues a login once the pre-login check finishes. On success it stores the configured API URL
 * on impl and opens the auth page. On failure it reports the result's code and message to
 * listener.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class CtPreLoginCallback implements AlListener<CtPreLoginStatus> {

  public final CtLoginImpl impl;
  public final ClientConfig config;
  public final Activity activity;
  public final LoginUiModel model;
  public final OnLoginFinishedListener listener;

  public CtPreLoginCallback(CtLoginImpl ctLoginImpl, ClientConfig config, Activity activity, LoginUiModel model, OnLoginFinishedListener listener) {
    this.impl = ctLoginImpl;
    this.config = config;
    this.activity = activity;
    this.model = model;
    this.listener = listener;
  }

  @Override
  public void onFinished(AlResult<CtPreLoginStatus> result) {
    if (result.success()) {
      // OK: Open authorization page
      impl.apiUrl = this.config.ctApi();
      // Later auth results go to LoginContext's listener, not to this.listener.
      impl.openAuthPage(activity, model);
    } else {
      // FAILED: Prelogin fail
      LoginContext.notifyFailure(listener, result.code(), result.message());
    }
  }
}
