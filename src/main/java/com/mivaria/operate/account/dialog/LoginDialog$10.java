package com.mivaria.operate.account.dialog;

import android.view.View;
import android.widget.CheckBox;

import com.mivaria.operate.protocol.CheckProtocolDialog;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

/**
 * 登录逻辑
 */
class LoginDialog$10 extends OnPreventMultipleClickListener {
    public final LoginDialog this$0;

    public LoginDialog$10(LoginDialog loginDialog) {
        this.this$0 = loginDialog;
    }

    /**
     * The click is reported first. The login handler runs at once if the agreement box is checked,
     * otherwise after the protocol dialog returns a result, which also checks the box.
     */
    @Override
    public void OnPreventMultipleClick(View v) {
        CheckBox cb_agree;
        EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_login_button"));
        EventReport.reportClick();
        cb_agree = (CheckBox) this.this$0.findViewById(Res.id("thee_ope_account_id_cb_agreement"));
        if (cb_agree.isChecked()) {
            this.this$0.quickLogin.oneKeyLogin(this.this$0.getOwnerActivity());
        } else {
            new CheckProtocolDialog(this.this$0.getOwnerActivity(), this.this$0.dialogEntity.getProtocol(), "onekey", result -> {
                cb_agree.setChecked(true);
                this.this$0.quickLogin.oneKeyLogin(this.this$0.getOwnerActivity());
            }).show();
        }
    }
}
