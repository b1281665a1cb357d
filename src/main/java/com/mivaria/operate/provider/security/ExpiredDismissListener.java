/*
 * Dialog button handler for the expiry dialog that dismisses the dialog and then exits the app
 * through ApiMain.exit, using the activity it was constructed with.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.main.ApiMain;

class ExpiredDismissListener implements DialogInterface.OnClickListener {

    private final ExpiredHandler handler;
    private final Activity activity;

    ExpiredDismissListener(ExpiredHandler handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ApiMain.exit(activity);
    }
}
