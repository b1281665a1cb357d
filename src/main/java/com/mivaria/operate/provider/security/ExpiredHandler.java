/*
 * Shows the token-expired dialog, which can't be cancelled and has Retry and Exit. It shows
 * nothing while the static flag is set or the activity is not valid. Dismissing the dialog clears
 * the flag.
 */
package com.mivaria.operate.provider.security;

import android.app.Activity;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

/**
 * Shows the token-expired prompt (reconnect or exit), one at a time.
 */
public class ExpiredHandler {
    /**
     * Static, so every instance shares it.
     */
    static boolean dialogShown;

    public void show(Activity activity) {
        // With an invalid activity nothing is shown and no retry is offered.
        if (dialogShown || !AlChecker.isActivityValid(activity)) {
            return;
        }
        ExpiredConfirmDialog dialog = new ExpiredConfirmDialog(this, activity, new AbsDialog.Builder()
                .cancelable(false)
                .title(Res.getString(Res.string("thee_ope_token_expired")))
                .positiveButton(Res.string("thee_ope_token_expired_retry"), new ExpiredRetryListener(this))
                .negativeButton(Res.string("thee_ope_init_exit"), new ExpiredDismissListener(this, activity)),
                Res.style("thee.Operate.Support.Dialog"));
        // Cleared on each dismiss, so a later call can show the dialog again.
        dialog.setOnDismissListener(d -> dialogShown = false);
        dialog.show();
    }
}
