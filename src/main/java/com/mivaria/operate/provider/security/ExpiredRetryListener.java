/*
 * Retry button for the expiry dialog that reruns crypt initialization through the global
 * OperateProvider and closes the dialog only when the result code is 0; any other code shows its
 * message as a toast and leaves the dialog up for another try.
 */
package com.mivaria.operate.provider.security;

import android.content.DialogInterface;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.data.ResultListenerIS;

class ExpiredRetryListener implements DialogInterface.OnClickListener {

    private final ExpiredHandler handler;

    ExpiredRetryListener(ExpiredHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        OperateProvider.security().crypt().init(new ResultListenerIS() {
            @Override
            public void onResult(int code, String message) {
                if (code == 0) {
                    dialog.dismiss();
                } else {
                    ActivityExt.toast(message);
                }
            }
        });
    }
}
