/*
 * Retry button for a failed config load. A retry goes ahead only when the network is usable and
 * more than 5000 ms have passed since the last retry recorded on the provider; otherwise the
 * handler just shows a toast. The dialog is dismissed only after a successful request, so it stays
 * up after a failure, and the listener receives every retry result either way.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

class ConfigRetryClickListener implements DialogInterface.OnClickListener {
    public final ConfigProvider provider;
    public final Activity activity;
    public final AlListener listener;

    public ConfigRetryClickListener(ConfigProvider provider, Activity activity, AlListener listener) {
        this.provider = provider;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (AlChecker.isNetworkValid()) {
            long now = System.currentTimeMillis();
            long elapsed = now - ConfigProvider.getLastRetryTime(provider);
            // Example: a click 3000 ms after the previous accepted retry gets the too-many-retries
            // toast. The timestamp is updated only for accepted retries, so rejected clicks do not
            // extend the wait.
            if (elapsed > 5000) {
                ConfigProvider.setLastRetryTime(provider, now);
                ConfigProvider.requestConfig(provider, activity, new AlListener<ConfigModel>() {
                    @Override
                    public void onFinished(AlResult<ConfigModel> result) {
                        if (result.success()) {
                            dialog.dismiss();
                        }
                        listener.onFinished(result);
                    }
                });
            } else {
                ActivityExt.toast(Res.string("thee_ope_init_retry_to_much"));
            }
        } else {
            ActivityExt.toast(Res.string("thee_network_error_normal"));
        }
    }
}
