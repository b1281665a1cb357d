/*
 * Privacy prompt for the telecom auth page. Confirming lets the SDK's paused action continue
 * through UiHandler and then ticks the page's checkbox. Privacy links are opened by
 * CtUiAssemble.showPrivacy, using the assemble of the consent listener that created the dialog.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.UiHandler;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.account.onekey.main.PrivacyPromptDialog;

class CtPrivacyPromptDialog extends PrivacyPromptDialog {

  public final CtUiAssemble.PrivacyConsentListener outer;
  public final UiHandler handler;
  public final CheckBox box;

  public CtPrivacyPromptDialog(CtUiAssemble.PrivacyConsentListener consentListener, Activity context, LoginUiModel model, UiHandler uiHandler, CheckBox checkBox) {
    super(context, model);
    this.outer = consentListener;
    this.handler = uiHandler;
    this.box = checkBox;
  }

  /**
   * Resumes the held SDK action first, then marks the privacy box as accepted.
   */
  @Override
  public void onConfirm() {
    // OK: Continue request
    handler.continueExecution();
    // Checked option
    box.setChecked(true);
  }

  @Override
  public void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy) {
    // Uses the outer listener's assemble, so links open with the same page setup that built the
    // auth view.
    CtUiAssemble.showPrivacy(outer.assemble, activity, privacy);
  }
}
