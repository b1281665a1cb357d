/*
 * Final step of a payment query. It records the result code on PlatformPay, sends the matching
 * notification, then closes the progress dialog and clears the querying flag. Code 0 also triggers
 * the success handling.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

class PayFinishListener implements AlListener<Void> {

    private final PlatformPay pay;
    private final Activity activity;
    private final ProgressDialog dialog;

    PayFinishListener(PlatformPay pay, Activity activity, ProgressDialog dialog) {
        this.pay = pay;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onFinished(AlResult<Void> r) {
        AlLog.v("///////*******: %s", r);
        PlatformPay.setPayCode(pay, r.code());

        if (PlatformPay.getPayCode(pay) == 0) {
            PlatformPay.notifyResult(pay, true, 0,
                    Res.getString(Res.string("thee_ope_pay_status_success_subject")));
            PlatformPay.onPaySucceeded(pay, activity);
        } else if (PlatformPay.getPayCode(pay) != 2) {
            PlatformPay.notifyResult(pay, false, PlatformPay.getPayCode(pay), r.message());
        } else {
            // Code 2 is notified with the success flag set, as still processing.
            PlatformPay.notifyResult(pay, true, 2,
                    Res.getString(Res.string("thee_ope_pay_status_processing_subject")));
        }

        // Runs on every branch, after the notification.
        dialog.dismiss();
        PlatformPay.setQuerying(pay, false);
    }
}
