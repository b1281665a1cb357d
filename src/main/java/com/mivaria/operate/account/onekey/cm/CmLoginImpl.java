/*
 * Runs the carrier's one-key login for LoginContext through the carrier SDK's GenAuthnHelper.
 * preLogin takes the carrier id and key from the ClientConfig, marks the impl initialized and
 * starts a pre-login in the status provider. login reuses a kept successful pre-login or starts a
 * new one, and hands the outcome to CmPreLoginCallback. The auth page's callbacks share this
 * object's state: the loading dialog, the kept CmLoginResult and the CmApi made by setApi.
 * buildParams then signs the page's token for CmApi's request.
 */
package com.mivaria.operate.account.onekey.cm;

import android.app.Activity;
import android.text.TextUtils;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.main.Api;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.LoginImpl;
import com.mivaria.operate.account.onekey.main.LoginResultProvider;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;

import java.util.Map;

/** China Mobile's one-key login: pre-login, its auth page, and the token's exchange at the one-key service. */
public class CmLoginImpl implements LoginImpl {

    public final String appId;
    public final String serviceName;
    final CmPreLoginStatusProvider preLoginProvider = new CmPreLoginStatusProvider();
    private final LoginResultProvider loginResultProvider;
    /** China Mobile's app id and key, assigned by preLogin. */
    private String cmId;
    private String cmKey;
    private boolean initialized;
    private CmApi api;
    private CmLoginResult loginResult;
    /** Shown from the auth page's opening until the page answers a token. */
    private ProgressDialog loading;

    public CmLoginImpl(String appId, String serviceName) {
        this.appId = appId;
        this.serviceName = serviceName;
        // The provider's app key is only set later, in preLogin, once the config has an id.
        loginResultProvider = new LoginResultProvider("cmic", "1.0", serviceName);
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public PreLoginStatus getPreLoginStatus() {
        return preLoginProvider.getStatus();
    }

    public GenAuthnHelper getAuthHelper() {
        return GenAuthnHelper.getInstance(AlContext.appContext());
    }

    @Override
    public void preLogin(ClientConfig config, OnResultListener listener) {
        // Any of the three config values empty fails the listener at once and leaves the impl
        // uninitialized, so checkPreLoginStatus keeps answering its not-initialized code.
        if (TextUtils.isEmpty(config.cmId()) || TextUtils.isEmpty(config.cmKey()) || TextUtils.isEmpty(config.cmApi())) {
            listener.onResult(180L, Res.getString(Res.string("thee_login_error_config_miss")));
            return;
        }
        cmId = config.cmId();
        cmKey = config.cmKey();
        // Set before the pre-login answers, so a failed pre-login still counts as initialized and
        // later checks simply retry it.
        initialized = true;
        preLoginProvider.preLogin(cmId, cmKey, listener);
        loginResultProvider.setAppKey(cmId);
    }

    @Override
    public void checkPreLoginStatus(OnResultListener listener) {
        if (isInitialized()) {
            preLoginProvider.checkPreLogin(cmId, cmKey,
                    s -> listener.onResult(s.code(), s.message()));
        } else {
            listener.onResult(80103L, Res.getString(Res.string("thee_login_error_not_init")));
        }
    }

    @Override
    public void login(Activity activity, ClientConfig config, LoginUiModel model, OnLoginFinishedListener listener) {
        // Uses the config's ids directly rather than the ones preLogin kept; a successful kept
        // pre-login is reused without asking the SDK again.
        preLoginProvider.checkPreLogin(config.cmId(), config.cmKey(),
                new CmPreLoginCallback(this, config, activity, model, listener));
    }

    public void setApi(String url) {
        api = new CmApi(url, loginResultProvider);
    }

    CmApi getApi() {
        return api;
    }

    /** Keeps the page's token for the login; the pre-login it used up is started anew for the next. */
    public void setLoginResult(CmLoginResult result) {
        // reset empties the kept status, so until the new pre-login answers, checkPreLogin asks
        // the SDK again.
        loginResult = result;
        preLoginProvider.reset();
    }

    public CmLoginResult getLoginResult() {
        return loginResult;
    }

    public ProgressDialog getLoading() {
        return loading;
    }

    /** Opens China Mobile's auth page, themed as it is created; its token goes to the login's listener. */
    public void openAuthPage(Activity activity, String cmId, String cmKey, LoginUiModel model) {
        // Captured when the page opens, so the page callbacks report to the listener set at that
        // moment.
        final OnLoginFinishedListener listener = LoginContext.getInstance().getLoginListener();
        MNC.showP3rdAndMNC(Res.string("thee_login_3rd_cm"));
        // Registered on the whole application so it sees the auth activity the SDK starts and can
        // theme it from the model.
        activity.getApplication().registerActivityLifecycleCallbacks(new CmAuthActivityLifecycle(this, model));
        // Shown before loginAuth starts, so the page callbacks can find it through getLoading.
        loading = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        GenAuthnHelper helper = getAuthHelper();
        helper.setPageInListener(new CmLoginPageCallback(this, listener));
        helper.loginAuth(cmId, cmKey, new CmTokenCallback(this, model, listener));
    }

    /** The token request's parameters, signed as China Telecom's are. */
    Map<String, String> buildParams(Map<String, String> params) {
        final Client client = LoginContext.getInstance().getClient();
        final String clientId = client.getClientId();
        final String channel = client.getChannel();
        final String packageName = App.packageName();
        final String appSign = App.certMd5();
        params.put("clientId", clientId);
        params.put("channel", channel);
        params.put("packageName", packageName);
        params.put("appSign", appSign);
        params.put("service", serviceName);
        // loginResult must already be set through setLoginResult, since the signature reads its
        // token; the other signed values are the same ones put in the map above.
        params.put("sign", Api.sign(loginResult.token, appSign, channel, clientId, packageName, serviceName));
        return params;
    }
}
