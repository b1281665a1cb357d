/*
 * Turns the login's UI model into China Telecom's two auth page configs. The view config gets the
 * one-key login button text and a PrivacyConsentListener. The page config gets full-screen mode
 * and a privacy line naming each agreement. When the privacy box is unticked at login, the
 * listener opens a consent dialog built from the same model.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.support.Res;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

/** Builds China Telecom's auth page from the login's UI model; consent is asked by PrivacyConsentListener. */
public class CtUiAssemble {
    final LayoutInflater inflater;

    public CtUiAssemble(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public AuthViewConfig buildAuthViewConfig(LoginUiModel model) {
        return new AuthViewConfig(Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login")),
                new PrivacyConsentListener(this, model));
    }

    public AuthPageConfig buildAuthPageConfig(LoginUiModel model) {
        // The carrier label comes first, then each agreement's name after a space, e.g. label + "
        // Terms Privacy". With no agreements the text is the label alone.
        StringBuilder text = new StringBuilder(Res.getString(Res.string("thee_login_3rd_ct")));
        for (PrivacySpannableHolder.Privacy privacy : model.getPrivacies().getPrivacies()) {
            text.append(' ').append(privacy.name);
        }
        return new AuthPageConfig(model.isFullScreen(), text.toString());
    }

    /** Opens an agreement named on the auth page. */
    static void showPrivacy(CtUiAssemble assemble, Activity activity, PrivacySpannableHolder.Privacy privacy) {
        // The agreement opens by its url on top of the given activity.
        ALabelSupport.open(activity, privacy.url);
    }

    /** Asks for consent when the auth page's privacy box is not ticked at login (CtPrivacyPromptDialog). */
    static final class PrivacyConsentListener implements AuthViewConfig.PrivacyCheckListener {
        final CtUiAssemble assemble;
        private final LoginUiModel model;

        PrivacyConsentListener(CtUiAssemble assemble, LoginUiModel model) {
            this.assemble = assemble;
            this.model = model;
        }

        @Override
        public void onUnchecked(Activity activity, UiHandler handler, CheckBox checkBox) {
            // Each unticked login opens a new dialog, handed the SDK's handler and checkbox along
            // with the model.
            new CtPrivacyPromptDialog(this, activity, model, handler, checkBox).show();
        }
    }
}
