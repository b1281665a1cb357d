package com.mivaria.operate.account.onekey.cm.attr;

import android.app.Activity;
import android.content.Context;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginClickListener;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/** Builds China Mobile's auth page theme from the login's UI model; LoginProgressListener shows the spinner at login. */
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
                .setLogBtnClickListener(new LoginProgressListener(this));
    }

    /**
     * Shows a progress dialog while the login click is being processed, and hides it once processing
     * completes.
     */
    private static final class LoginProgressListener implements GenLoginClickListener {

        public CmProgressDialog progressDialog;
        public final CmUiAssemble assemble;

        LoginProgressListener(CmUiAssemble assemble) {
            this.assemble = assemble;
        }

        @Override
        public void onLoginClickComplete(Context context, JSONObject jsonObject) {
            // Dismisses only a dialog that is still showing. The reference is then cleared so a later
            // start creates a new dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public void onLoginClickStart(Context context, JSONObject jsonObject) {
            // Each start creates a new dialog, themed by the assembler's progressTheme.
            progressDialog = new CmProgressDialog(context, this.assemble.uiConfig.progressTheme);
            progressDialog.show();
        }
    }
}
