package com.mivaria.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A small waiting dialog: a spinner and a message. Back and taps outside do not close it; the
 * code that waits dismisses it.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, int messageRes) {
        super(context, Res.style("thee.Operate.Support.Dialog"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.layout("thee_ope_support_dialog_progress"));
        TextView message = findViewById(Res.id("thee_ope_id_tv_progress_message"));
        message.setText(messageRes);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /** Makes and shows a progress dialog with the message. */
    public static ProgressDialog show(Context context, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(context, messageRes);
        dialog.show();
        return dialog;
    }
}
