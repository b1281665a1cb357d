package com.mivaria.operate.account.dialog;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.support.component.DefaultTextWatcher;

/**
 * 验证码检测，有内容则可以点击登录按钮
 */
class LoginDialog$3 extends DefaultTextWatcher {
    public final EditText val$et;
    public final EditText val$etCode;
    public final LoginDialog this$0;
    public final TextView val$tvLogin;

    public LoginDialog$3(LoginDialog loginDialog, EditText editText, EditText editText2, TextView textView) {
        this.this$0 = loginDialog;
        this.val$et = editText;
        this.val$etCode = editText2;
        this.val$tvLogin = textView;
    }

    /**
     * The login button is enabled only when both the phone and code fields are non-empty after
     * trimming, so whitespace alone counts as empty. The changed Editable is ignored, so the same
     * check works on either field.
     */
    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        String phone = this.val$et.getText().toString().trim();
        String code = this.val$etCode.getText().toString().trim();
        boolean z = (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) ? false : true;
        this.val$tvLogin.setEnabled(z);
        this.val$tvLogin.setTextColor(Color.parseColor(z ? "#FFFFFF" : "#FF959D"));
    }
}
