package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.widget.CheckBox;

import com.mivaria.operate.account.onekey.api.LoginUiModel;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

/** Asks for consent when the auth page's privacy box is not ticked at login (CtPrivacyPromptDialog). */
class CtUiAssemble$2 implements AuthViewConfig.PrivacyCheckListener {
    final CtUiAssemble assemble;
    private final LoginUiModel model;

    CtUiAssemble$2(CtUiAssemble assemble, LoginUiModel model) {
        this.assemble = assemble;
        this.model = model;
    }

    @Override
    public void onUnchecked(Activity activity, UiHandler handler, CheckBox checkBox) {
        new CtPrivacyPromptDialog(this, activity, model, handler, checkBox).show();
    }
}
