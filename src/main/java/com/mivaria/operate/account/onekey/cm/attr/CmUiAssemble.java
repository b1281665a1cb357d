package com.mivaria.operate.account.onekey.cm.attr;

import android.app.Activity;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.Res;

/** Builds China Mobile's auth page theme from the login's UI model; CmUiAssemble$2 shows the spinner at login. */
public class CmUiAssemble {
    /** What the theme is made of, taken from the model by prepare. */
    public static class UiConfig {
        public int progressTheme;
        public String privacyText = "";
    }

    public final UiConfig uiConfig = new UiConfig();

    public void prepare(LoginUiModel model) {
        uiConfig.progressTheme = Res.style("thee.Operate.Support.Dialog");
        StringBuilder text = new StringBuilder(Res.getString(Res.string("thee_login_3rd_cm")));
        for (PrivacySpannableHolder.Privacy privacy : model.getPrivacies().getPrivacies()) {
            text.append(' ').append(privacy.name);
        }
        uiConfig.privacyText = text.toString();
    }

    public GenAuthThemeConfig.Builder buildTheme(Activity activity, LoginUiModel model) {
        return new GenAuthThemeConfig.Builder()
                .setLogBtnText(activity.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login")))
                .setPrivacyText(uiConfig.privacyText)
                .setPrivacyState(model.isPrivacyChecked())
                .setLogBtnClickListener(new CmUiAssemble$2(this));
    }
}
