/*
 * Fetches the SDK's server config by posting the common device parameters to the config endpoint.
 * A Worker receives the answer, stores a fetched config on the provider and posts the outcome to
 * the main thread. The two error handlers show a dialog that can't be cancelled, with Retry and
 * Exit each wired to its own listener object. Exit passes the click on first and then closes the
 * game. The package's helpers read and write the retry time through static accessors.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ConfirmDialog;
import com.mivaria.operate.support.network.Request;

/**
 * Fetches the server config at start. A failure shows a dialog with Retry, and Exit, which tells
 * the caller of the failure and closes the game.
 */
public class ConfigProvider {
    /**
     * Built once when the class loads, from the API base URL.
     */
    public static final String CONFIG_URL = ApiProvider.BASE_URL + "sdk-config";

    /**
     * Package-private so that Worker can store a fetched config here; it stays null until a fetch
     * succeeds.
     */
    ConfigModel config;
    /**
     * Read and written only through the static accessors below.
     */
    private long lastRetryTime;

    public ConfigModel getConfig() {
        return config;
    }

    /** Fetches the config; the listener hears success, or the failure once the dialog is left. */
    public void fetch(Activity activity, AlListener<ConfigModel> listener) {
        // The caller's listener is wrapped in ConfigFetchListener, so it hears the result through
        // that wrapper and not straight from the Worker.
        requestConfig(this, activity, new ConfigFetchListener(this, listener, activity));
    }

    static long getLastRetryTime(ConfigProvider provider) {
        return provider.lastRetryTime;
    }

    static void setLastRetryTime(ConfigProvider provider, long time) {
        provider.lastRetryTime = time;
    }

    /**
     * Each call, retries included, sends a new request with the current common parameters; the
     * answer is parsed as ConfigModel and handed to a new Worker.
     */
    static void requestConfig(ConfigProvider provider, Activity activity, AlListener<ConfigModel> listener) {
        Request.post().api(CONFIG_URL).body(OperateProvider.getInstance().getCommonParams())
                .execute(ConfigModel.class, new Worker(provider, listener));
    }

    /**
     * Used for network failures: the message is the generic network error and does not include the
     * result's text.
     */
    static void handleNetworkError(ConfigProvider provider, Activity activity, AlListener listener, AlResult result) {
        new ConfirmDialog(activity, new AbsDialog.Builder().cancelable(false)
                .positiveButton(Res.string("thee_ope_init_retry"), new ConfigRetryClickListener(provider, activity, listener))
                .negativeButton(Res.string("thee_ope_init_exit"), exit(activity, new ConfigDismissClickListener(provider, listener, result))),
                Res.getString(Res.string("thee_network_error_normal"))).show();
    }

    /**
     * Used for failures other than network ones: the result's message is filled into the
     * config-failed text.
     */
    static void handleRequestError(ConfigProvider provider, Activity activity, AlListener listener, AlResult result) {
        new ConfirmDialog(activity, new AbsDialog.Builder().cancelable(false)
                .positiveButton(Res.string("thee_ope_init_retry"), new ConfigRetryClickListener(provider, activity, listener))
                .negativeButton(Res.string("thee_ope_init_exit"), exit(activity, new ConfigResultClickListener(provider, listener, result))),
                Res.getString(Res.string("thee_ope_init_config_failed"), result.message())).show();
    }

    /** The Exit button: the caller hears the failure, then the game closes. */
    private static DialogInterface.OnClickListener exit(Activity activity, DialogInterface.OnClickListener forward) {
        // The forwarded listener runs before ApiMain.exit, so the failure is passed on before the
        // game closes.
        return (dialog, which) -> {
            forward.onClick(dialog, which);
            ApiMain.exit(activity);
        };
    }

    /**
     * Receives one config answer, stores a fetched config on the provider and hands the result
     * on through the main thread.
     */
    static class Worker implements AlListener<ConfigModel> {
        private final ConfigProvider provider;
        private final AlListener listener;
        /**
         * Bound to the main looper, so the posted runnables run on the main thread whichever
         * thread delivers onFinished.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        ConfigModel config;

        Worker(ConfigProvider provider, AlListener listener) {
            this.provider = provider;
            this.listener = listener;
        }

        static AlListener getListener(Worker worker) {
            return worker.listener;
        }

        @Override
        public void onFinished(AlResult<ConfigModel> result) {
            if (result.success()) {
                config = result.data();
                // The config is stored on the provider before the runnable is posted, so code run
                // from that runnable sees it through getConfig.
                provider.config = config;
                handler.post(new ConfigWorkerOkRunnable(this));
            } else {
                // A failure leaves provider.config untouched, so a config fetched earlier stays in
                // place.
                handler.post(new ConfigWorkerResultRunnable(this, result));
            }
        }
    }
}
