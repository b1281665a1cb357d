package com.mivaria.operate.account.dialog;

import android.app.Activity;

import com.mivaria.operate.support.app.AbsDialog;

/** The login popup's dialog base: an SDK dialog from its builder. */
abstract class BaseLoginDialog extends AbsDialog {
    BaseLoginDialog(Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
    }
}
