package com.mivaria.operate.account.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 登录逻辑
 */
class LoginDialog$5 extends OnPreventMultipleClickListener {
    public final EditText val$et;
    public final EditText val$etCode;
    public final LoginDialog this$0;

    public LoginDialog$5(LoginDialog loginDialog, EditText editText, EditText editText2) {
        this.this$0 = loginDialog;
        this.val$et = editText;
        this.val$etCode = editText2;
    }

    /**
     * The click is reported before the agreement check, so it counts even if the protocol dialog
     * is declined. If unchecked, login waits for the protocol dialog's result, then checks only
     * this box and logs in with the same two fields.
     */
    @Override
    public void OnPreventMultipleClick(View v) {
        CheckBox cb_agree;
        EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
        EventReport.reportClick();
        cb_agree = (CheckBox) this.this$0.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        if (cb_agree.isChecked()) {
            LoginPresenter.getInstance().phoneLogin(this.this$0.getOwnerActivity(), this.val$et.getText().toString().trim(), this.val$etCode.getText().toString().trim());
        } else {
            new CheckProtocolDialog(this.this$0.getOwnerActivity(), this.this$0.dialogEntity.getProtocol(), "phone", result -> {
                cb_agree.setChecked(true);
                LoginPresenter.getInstance().phoneLogin(this.this$0.getOwnerActivity(), this.val$et.getText().toString().trim(), this.val$etCode.getText().toString().trim());
            }).show();
        }
    }
}
