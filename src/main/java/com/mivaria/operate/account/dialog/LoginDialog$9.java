package com.mivaria.operate.account.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 获取验证码
 */
class LoginDialog$9 extends OnPreventMultipleClickListener {
    public final EditText val$et;
    public final EditText val$etCode;
    public final LoginDialog this$0;
    public final TextView val$tvCode;

    public LoginDialog$9(LoginDialog loginDialog, EditText editText, EditText editText2, TextView textView) {
        this.this$0 = loginDialog;
        this.val$et = editText;
        this.val$etCode = editText2;
        this.val$tvCode = textView;
    }

    /**
     * Passes the phone field and code label to LoginDialog.doLogin, which asks for the code.
     */
    @Override
    public void OnPreventMultipleClick(View v) {
        this.this$0.doLogin(this.val$et, this.val$tvCode);
    }
}
