/*
 * Stand-in for the China Telecom account SDK: how the auth page looks (its login button's text)
 * and who is asked for consent when the privacy box is not ticked at login.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.UiHandler;

public class AuthViewConfig {
    /** Asked for consent; calls handler.continueExecution() to go on with the login. */
    public interface PrivacyCheckListener {
        void onUnchecked(Activity activity, UiHandler handler, CheckBox checkBox);
    }

    public final String loginText;
    public final PrivacyCheckListener privacyCheckListener;

    public AuthViewConfig(String loginText, PrivacyCheckListener privacyCheckListener) {
        this.loginText = loginText;
        this.privacyCheckListener = privacyCheckListener;
    }
}
