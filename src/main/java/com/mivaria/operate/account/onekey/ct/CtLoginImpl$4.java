package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.widget.CheckBox;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.component.ViewExtender;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * Watches the SDK auth activity to apply view extenders and set the privacy checkbox's starting
 * state.
 */
class CtLoginImpl$4 extends ActivityLifecycle {

  /**
   * -1 means not yet paused, 0 means checked at the last pause, and 1 means unchecked.
   */
  public int privacyState = -1;

  public final CtLoginImpl impl;
  public final LoginUiModel model;

  public CtLoginImpl$4(CtLoginImpl ctLoginImpl, LoginUiModel model) {
    this.impl = ctLoginImpl;
    this.model = model;
  }

  @Override
  public void onActivityPaused(Activity loginActivity) {
    if (loginActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
      CheckBox checkBox = loginActivity.findViewById(Res.id("ct_auth_privacy_checkbox"));
      if (checkBox != null) {
        privacyState = checkBox.isChecked() ? 0 : 1;
      }
    }
  }

  @Override
  public void onActivityResumed(Activity loginActivity) {
    // Matches on the SDK activity's class name, so other activities are ignored.
    if (loginActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
      ViewExtender.apply(loginActivity, model.getExtenders());

      CheckBox checkBox = loginActivity.findViewById(Res.id("ct_auth_privacy_checkbox"));
      // The model default is applied only before the first recorded pause, which keeps the user's
      // later choice.
      if (checkBox != null && privacyState == -1) {
        checkBox.setChecked(model.isPrivacyChecked());
      }
    }
  }
}
