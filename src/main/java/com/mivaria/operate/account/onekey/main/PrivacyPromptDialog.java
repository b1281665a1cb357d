/*
 * Base of the carrier consent prompts: a confirm dialog that reuses the account-change layout. It
 * sets the protocol title and fills the list with one tappable row per agreement in the model.
 * Subclasses decide what "agree" and a row tap do through onConfirm and onPrivacyClick, while
 * "disagree" only dismisses.
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.PrivacySpannableHolder;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;

/**
 * Asks for consent on a carrier's auth page when its privacy box is not ticked: lists the
 * agreements (a tap opens one), "agree" confirms.
 */
public abstract class PrivacyPromptDialog extends ConfirmDialog {
    private final LoginUiModel model;

    public PrivacyPromptDialog(Activity activity, LoginUiModel model) {
        super(activity, new AbsDialog.Builder().layout(Res.layout("thee_ope_account_dialog_account_change"))
                .negativeButton(Res.string("thee_ope_account_protocol_disagree"), (dialog, which) -> dialog.dismiss()));
        this.model = model;
        // The positive button is added after super because a lambda calling this dialog's
        // onConfirm cannot appear in the constructor's super arguments. The dialog is dismissed
        // before onConfirm runs.
        builder.positiveButton(Res.string("thee_ope_account_protocol_agree"), (dialog, which) -> {
            dialog.dismiss();
            onConfirm();
        });
    }

    public abstract void onConfirm();

    public abstract void onPrivacyClick(Activity activity, PrivacySpannableHolder.Privacy privacy);

    @Override
    protected void initViews() {
        // The title and list views are looked up by id in the reused layout, so that layout must
        // keep both ids.
        TextView title = findViewById(Res.id("thee_ope_account_id_tv_change_title"));
        title.setText(Res.string("thee_ope_account_protocol_title"));
        LinearLayout list = findViewById(Res.id("thee_ope_account_id_ll_accounts"));
        for (PrivacySpannableHolder.Privacy privacy : model.getPrivacies().getPrivacies()) {
            TextView row = new TextView(getContext());
            row.setText(privacy.name);
            row.setTextColor(Color.parseColor("#FF4F5B"));
            row.setPadding(0, Res.dip2px(8), 0, Res.dip2px(8));
            // Each row's listener captures its own agreement, so a tap reports that agreement.
            row.setOnClickListener(v -> onPrivacyClick(getOwnerActivity(), privacy));
            list.addView(row);
        }
    }
}
