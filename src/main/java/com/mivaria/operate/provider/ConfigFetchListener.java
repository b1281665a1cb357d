/*
 * Routes the outcome of a config request. A success stores the returned ConfigModel on the
 * provider and then passes the result on. A failure is split into a network error or another
 * request error, and each goes to a ConfigProvider static handler along with the activity and the
 * original listener.
 */
package com.mivaria.operate.provider;

import android.app.Activity;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class ConfigFetchListener implements AlListener<ConfigModel> {
    public final ConfigProvider provider;
    public final AlListener listener;
    public final Activity activity;

    public ConfigFetchListener(ConfigProvider provider, AlListener listener, Activity activity) {
        this.provider = provider;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onFinished(AlResult<ConfigModel> result) {
        if (result.success()) {
            // Assigned before the listener is notified, so the listener can already read
            // provider.config.
            provider.config = result.data();
            listener.onFinished(result);

        } else if (result.isNetworkError()) {
            ConfigProvider.handleNetworkError(provider, activity, listener, result);

        } else {
            ConfigProvider.handleRequestError(provider, activity, listener, result);
        }
    }
}
