package com.mivaria.operate.component;

import android.app.Activity;
import android.app.Dialog;

import com.mivaria.operate.support.Res;

/**
 * A dialog that covers the whole screen (theme thee.Operate.Theme.Dialog.Fullscreen).
 */
public class FullscreenDialog extends Dialog {

    public FullscreenDialog(Activity activity) {
        super(activity, Res.style("thee.Operate.Theme.Dialog.Fullscreen"));
        setOwnerActivity(activity);
    }

    /** Closes the dialog if it is showing. */
    public void close() {
        if (isShowing()) {
            dismiss();
        }
    }
}
