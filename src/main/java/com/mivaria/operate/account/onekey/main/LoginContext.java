/*
 * Holds the one-key login's process-wide state in one singleton. init must run first. It stores
 * the client, reads the carriers' keys from the operate config and picks the SIM carrier's
 * LoginImpl, then reports 0 or CODE_NOT_SUPPORTED. After that, canSupport runs the carrier's
 * pre-login, getMaskedPhone reads its outcome and login opens the carrier's auth page. When no
 * impl was picked, canSupport and login answer not-supported and getMaskedPhone returns "".
 */
package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;

/**
 * The one-key login's state: the client, the carriers' keys, the carrier's login chosen at init,
 * and the listener of the login under way.
 */
public class LoginContext {
    /** Code when this device's carrier has no one-key login. */
    public static final long CODE_NOT_SUPPORTED = 80104L;

    private static final LoginContext INSTANCE = new LoginContext();

    /**
     * These defaults keep getClient and the config non-null before init.
     */
    private Client client = new Client();
    private ClientConfig config = new ClientConfig(null);
    /**
     * Null before init and when the SIM's carrier has no one-key login; each method that uses it
     * checks for null first.
     */
    private LoginImpl impl;
    private boolean initialized;
    private OnLoginFinishedListener loginListener;

    public static LoginContext getInstance() {
        return INSTANCE;
    }

    /**
     * Failures carry no user; a null listener is skipped.
     */
    public static void notifyFailure(OnLoginFinishedListener listener, long code, String message) {
        if (listener != null) {
            listener.onFinished(code, message, null);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(Options options, Client client, OnResultListener listener) {
        this.client = client;
        this.config = new ClientConfig(OperateProvider.getInstance().getConfig().oneKey.carriers);
        this.impl = MNC.createImpl(client.getClientId());
        // Set even when no impl was picked, so init counts as done for an unsupported carrier too.
        initialized = true;
        listener.onResult(impl == null ? CODE_NOT_SUPPORTED : 0, impl == null ? notSupported() : "ok");
    }

    private static String notSupported() {
        return Res.getString(Res.string("thee_login_error_not_support"));
    }

    public void canSupport(OnResultListener listener) {
        if (impl == null) {
            listener.onResult(CODE_NOT_SUPPORTED, notSupported());
            return;
        }
        // Support is decided by the carrier's pre-login answer, which goes to the listener.
        impl.preLogin(config, listener);
    }

    public String getMaskedPhone() {
        PreLoginStatus status = impl == null ? null : impl.getPreLoginStatus();
        // "" unless the carrier's current pre-login status reports success, e.g. before canSupport
        // has run.
        return status != null && status.isSuccess() ? status.getMaskedPhone() : "";
    }

    public void login(Activity activity, OnLoginFinishedListener listener, LoginUiModel model) {
        if (impl == null) {
            notifyFailure(listener, CODE_NOT_SUPPORTED, notSupported());
            return;
        }
        // Kept so getLoginListener reaches the listener of the login under way; nothing here
        // clears it when that login ends.
        loginListener = listener;
        impl.login(activity, config, model, listener);
    }

    public OnLoginFinishedListener getLoginListener() {
        return loginListener;
    }

    public Client getClient() {
        return client;
    }
}
