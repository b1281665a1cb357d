package com.mivaria.operate.account.dialog;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 清空输入框的点击事件
 */
class LoginDialog$2 extends OnPreventMultipleClickListener {
    public final EditText val$et;
    public final LoginDialog this$0;

    public LoginDialog$2(LoginDialog loginDialog, EditText editText) {
        this.this$0 = loginDialog;
        this.val$et = editText;
    }

    /**
     * Empties the field, focuses it and asks the input method service to show the keyboard for it.
     */
    @Override
    public void OnPreventMultipleClick(View v) {
        this.val$et.setText("");
        this.val$et.requestFocus();
        ((InputMethodManager) this.this$0.getOwnerActivity().getSystemService("input_method")).showSoftInput(this.val$et, 0);
    }
}
