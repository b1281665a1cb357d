package com.mivaria.operate.account.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 登录逻辑
 */
class LoginDialog$7 extends OnPreventMultipleClickListener {
    public final EditText val$et;
    public final EditText val$etCode;
    public final LoginDialog this$0;

    public LoginDialog$7(LoginDialog loginDialog, EditText editText, EditText editText2) {
        this.this$0 = loginDialog;
        this.val$et = editText;
        this.val$etCode = editText2;
    }

    /**
     * The result argument is not used. The box is checked first, then password login runs with the
     * fields captured by the click.
     */
    private void loginAfterAgreement(CheckBox cb_agree, EditText et, EditText etCode, AlResult result) {
        cb_agree.setChecked(true);
        LoginPresenter.getInstance().accountLogin(this.this$0, this.this$0.dialogEntity.getCheckEntity(), et.getText().toString(), etCode.getText().toString(), "", false);
    }

    /**
     * The click is reported before the agreement check, so it is counted even if the protocol is
     * never accepted. Login runs directly when the box is checked, otherwise only after the
     * protocol dialog returns a result.
     */
    @Override
    public void OnPreventMultipleClick(View v) {
        EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
        EventReport.reportClick();
        CheckBox cb_agree = (CheckBox) this.this$0.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        if (cb_agree.isChecked()) {
            LoginPresenter.getInstance().accountLogin(this.this$0, this.this$0.dialogEntity.getCheckEntity(), this.val$et.getText().toString(), this.val$etCode.getText().toString(), "", false);
        } else {
            new CheckProtocolDialog(this.this$0.getOwnerActivity(), this.this$0.dialogEntity.getProtocol(), "password", result -> loginAfterAgreement(cb_agree, this.val$et, this.val$etCode, result)).show();
        }
    }
}
