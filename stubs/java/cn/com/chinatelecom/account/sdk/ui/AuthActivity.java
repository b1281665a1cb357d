/*
 * Stand-in for the China Telecom account SDK's auth page: the masked number, a login button and
 * the privacy box (id "ct_auth_privacy_checkbox"). Login with the box unticked asks the app's
 * consent listener first; back cancels.
 */
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtAuth.getInstance().attach(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView number = new TextView(this);
        number.setText(CtAuth.getInstance().maskedNumber());
        number.setTextSize(24);
        AuthViewConfig view = CtAuth.getInstance().viewConfig();
        AuthPageConfig page = CtAuth.getInstance().pageConfig();
        Button login = new Button(this);
        login.setId(getResources().getIdentifier("ct_auth_login_button", "id", getPackageName()));
        login.setText(view.loginText);
        CheckBox privacy = new CheckBox(this);
        privacy.setId(getResources().getIdentifier("ct_auth_privacy_checkbox", "id", getPackageName()));
        privacy.setText(page.privacyText);
        login.setOnClickListener(v -> {
            if (privacy.isChecked() || view.privacyCheckListener == null) {
                CtAuth.getInstance().authorize();
            } else {
                view.privacyCheckListener.onUnchecked(this, () -> CtAuth.getInstance().authorize(), privacy);
            }
        });
        root.addView(number);
        root.addView(login);
        root.addView(privacy);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().cancel();
        super.onBackPressed();
    }
}
