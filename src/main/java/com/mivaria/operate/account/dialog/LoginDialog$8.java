package com.mivaria.operate.account.dialog;

import android.view.View;
import android.widget.CheckBox;

import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 登录
 */
class LoginDialog$8 extends OnPreventMultipleClickListener {
    public final LoginDialog this$0;

    public LoginDialog$8(LoginDialog loginDialog) {
        this.this$0 = loginDialog;
    }

    /**
     * The result argument is not used. The box is checked, then the app login starts just as on a
     * direct tap.
     */
    private void loginAfterAgreement(CheckBox cb_agree, AlResult result) {
        cb_agree.setChecked(true);
        AppLayoutInflater.startAppLogin(this.this$0.getOwnerActivity());
    }

    /**
     * The click is reported first. An unchecked agreement box defers the app login until the protocol
     * dialog returns a result.
     */
    @Override
    public void OnPreventMultipleClick(View v) {
        EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
        EventReport.reportClick();
        CheckBox cb_agree = (CheckBox) this.this$0.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        if (cb_agree.isChecked()) {
            AppLayoutInflater.startAppLogin(this.this$0.getOwnerActivity());
        } else {
            new CheckProtocolDialog(this.this$0.getOwnerActivity(), this.this$0.dialogEntity.getProtocol(), "quick", result -> loginAfterAgreement(cb_agree, result)).show();
        }
    }
}
