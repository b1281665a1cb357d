/*
 * Stand-in for the China Mobile auth SDK's auth page: the masked number, a login button and the
 * agreements' box (views tagged "cm_auth_number", "cm_auth_login", "cm_auth_privacy"), themed by
 * the config the app set while the page was created. Login needs the box ticked; back cancels.
 */
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

public class GenLoginAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GenAuthnHelper helper = GenAuthnHelper.getInstance(this);
        GenAuthThemeConfig theme = helper.attach(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView number = new TextView(this);
        number.setTag("cm_auth_number");
        number.setText(helper.maskedNumber());
        number.setTextSize(24);
        Button login = new Button(this);
        login.setTag("cm_auth_login");
        login.setText(theme.logBtnText);
        CheckBox privacy = new CheckBox(this);
        privacy.setTag("cm_auth_privacy");
        privacy.setText(theme.privacyText);
        privacy.setChecked(theme.privacyState);
        login.setOnClickListener(v -> {
            if (privacy.isChecked()) {
                helper.authorize(this);
            } else {
                Toast.makeText(this, "请先阅读并勾选服务条款", Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(number);
        root.addView(login);
        root.addView(privacy);
        setContentView(root);
        helper.pageIn();
    }

    @Override
    public void onBackPressed() {
        GenAuthnHelper.getInstance(this).cancel();
        super.onBackPressed();
    }
}
