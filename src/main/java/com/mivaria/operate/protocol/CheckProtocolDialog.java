package com.mivaria.operate.protocol;

import android.app.Activity;

import com.mivaria.operate.component.ALabelSupport;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

/**
 * Asks for the consent a login needs when its agreement box is not ticked: shows the agreement
 * text (its labels open the agreements); "agree" dismisses and hands {@link AlResult#OK} to the
 * listener, "disagree" only dismisses. The type ("quick", "onekey", "password", "phone") names
 * the way in that asked, for the click report.
 */
public class CheckProtocolDialog extends ConfirmDialog {
    private final String protocol;

    public CheckProtocolDialog(Activity activity, String protocol, String type, AlListener<Void> onAccept) {
        super(activity, new AbsDialog.Builder().layout(Res.layout("thee_ope_protocol_dialog_check"))
                .title(Res.string("thee_ope_account_protocol_title"))
                .negativeButton(Res.string("thee_ope_account_protocol_disagree"), (dialog, which) -> dialog.dismiss())
                .positiveButton(Res.string("thee_ope_account_protocol_agree"), (dialog, which) -> {
                    dialog.dismiss();
                    EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_policy_check")) + type;
                    EventReport.reportClick();
                    onAccept.onFinished(AlResult.OK);
                }));
        this.protocol = protocol;
    }

    @Override
    protected void initViews() {
        AlignTextView text = findViewById(Res.id("thee_ope_protocol_id_atv_content"));
        text.setAlignText(protocol, Res.color("thee_ope_color_bind_skip"), 3, 13);
        text.setOnALabelClick(result -> ALabelSupport.open(getOwnerActivity(), result.data()));
    }
}
