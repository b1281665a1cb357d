/*
 * Retry button handler that, when the network is usable and more than five seconds have passed
 * since the last accepted retry, records the time, reruns crypt initialization and closes the
 * dialog; otherwise it shows a toast and leaves the dialog open.
 */
package com.mivaria.operate.provider.security;

import android.content.DialogInterface;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.ResultListenerIS;

class CryptRetryListener implements DialogInterface.OnClickListener {

    private final TheeCryptProvider provider;
    private final ResultListenerIS listener;

    CryptRetryListener(TheeCryptProvider provider, ResultListenerIS listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean networkValid = AlChecker.isNetworkValid();
        if (networkValid) {
            long now = System.currentTimeMillis();
            // allow at most one retry every five seconds
            if (now - TheeCryptProvider.lastRetryTime(provider) > 5000) {
                // Saving the time before init means a tap 3000 ms after this one is refused, while
                // one 5001 ms after passes.
                TheeCryptProvider.setLastRetryTime(provider,now);
                provider.init(listener);
                dialog.dismiss();
            } else {
                ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
            }
        } else {
            ActivityExt.toast(Res.string("thee_network_error_normal"));
        }

    }
}
