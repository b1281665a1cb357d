/*
 * Removes the dismissed PayAgaDialog from OperateProvider's observers, undoing the registration
 * its constructor made. The listener keeps the dialog instance so that exactly that observer is
 * unregistered.
 */
package com.mivaria.operate.recharge.aga;

import android.content.DialogInterface;

import com.mivaria.operate.provider.OperateProvider;

class PayAgaDialogDismissListener implements DialogInterface.OnDismissListener {

    public final PayAgaDialog dialog;

    public PayAgaDialogDismissListener(PayAgaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        OperateProvider.getInstance().unregisterObserver(this.dialog);
    }
}
