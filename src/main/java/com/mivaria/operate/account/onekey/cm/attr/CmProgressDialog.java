package com.mivaria.operate.account.onekey.cm.attr;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/** The spinner China Mobile's auth page shows while its login runs; a key release closes it. */
public class CmProgressDialog extends Dialog {

    public CmProgressDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new CmProgressDialogKeyListener(this));
    }
}
