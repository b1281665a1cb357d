/*
 * Runs one-key login through the telecom CtAuth SDK. preLogin checks the config, initialises the
 * SDK and starts pre-login through preLoginProvider. login initialises late if needed, checks the
 * pre-login status, records apiUrl and opens the SDK auth page. On a successful auth result,
 * loginResult is stored and then read by buildAuthParams, which builds the signed map that
 * loginResultProvider sends to apiUrl. A lifecycle callback registered for each auth page applies
 * view extenders and seeds the privacy checkbox until the user has left the page once.
 */
package com.mivaria.operate.account.onekey.ct;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OnResultListener;
import com.mivaria.operate.account.onekey.api.PreLoginStatus;
import com.mivaria.operate.account.onekey.component.ViewExtender;
import com.mivaria.operate.account.onekey.main.Api;
import com.mivaria.operate.account.onekey.main.ClientConfig;
import com.mivaria.operate.account.onekey.main.LoginContext;
import com.mivaria.operate.account.onekey.main.LoginImpl;
import com.mivaria.operate.account.onekey.main.LoginResultProvider;
import com.mivaria.operate.account.onekey.main.MNC;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.ActivityLifecycle;

import java.util.HashMap;
import java.util.Map;

/** Telecom three-party login service implementation class */
public class CtLoginImpl implements LoginImpl {

  public final String appId;

  /**
   * Passed to pre-login and to loginResultProvider, sent as the "service" parameter and included
   * in the request signature.
   */
  public final String serviceName;

  /**
   * Holds the SDK pre-login status; it is reset after every auth-page result, whether success or
   * failure.
   */
  public final CtPreLoginStatusProvider preLoginProvider;

  /**
   * Built with fixed identifiers and serviceName; its app key is set only after the SDK has been
   * initialised with ctKey.
   */
  public final LoginResultProvider loginResultProvider;

  /**
   * Assigned by preLogin, or by login when it initialises late, and read by initSdk.
   */
  public String ctKey;
  /**
   * Set from config.ctApi() only after a successful pre-login check, and read later when the auth
   * page returns its result.
   */
  public String apiUrl;
  /**
   * Must be set before buildAuthParams runs, which reads its accessCode and authCode; a null here
   * would make that call throw.
   */
  public CtLoginResult loginResult;
  /**
   * Becomes true in initSdk and is never cleared by the code here, so login initialises late at
   * most once after a successful init.
   */
  public boolean initialized;

  public CtLoginImpl(String appId, String serviceName) {
    this.appId = appId;
    this.serviceName = serviceName;

    preLoginProvider = new CtPreLoginStatusProvider();
    loginResultProvider = new LoginResultProvider("tianyi", "4.5.9", serviceName);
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

  @Override
  public void preLogin(ClientConfig config, OnResultListener listener) {
    // All three values are required; if any is empty, the listener gets code 180 with the
    // config-missing message, and the SDK and ctKey stay untouched.
    if (TextUtils.isEmpty(config.ctKey())
        || TextUtils.isEmpty(config.ctSecret())
        || TextUtils.isEmpty(config.ctApi())) {
      listener.onResult(180L, Res.getString(Res.string("thee_login_error_config_miss")));
      return;
    }

    // init for pre-login/login
    ctKey = config.ctKey();
    // initSdk reads the ctKey field rather than the config, so ctKey has to be assigned first.
    initSdk(config);

    // pre-login
    preLoginProvider.preLogin(ctKey, serviceName, listener);

    loginResultProvider.setAppKey(ctKey);
  }

  /**
   * Initialize Ct Sdk
   *
   * @param config   Configuration
   */
  public final void initSdk(ClientConfig config) {
    // The SDK debug mode follows the app's debuggable option.
    CtAuth.getInstance().init(AlContext.appContext(), ctKey, config.ctSecret(), AlContext.options().debuggable);
    initialized = true;
    AlLog.d("====== 1.2 Init 3rd service: %s ======", getAppId() + ", " + isInitialized());
  }

  @Override
  public void checkPreLoginStatus(OnResultListener listener) {
    // Before any init, a pre-login check is not attempted and code 80103 is reported instead;
    // otherwise the provider's status is passed on as code and message.
    if (this.isInitialized()) {
      // OK: Check pre-login status
      preLoginProvider.checkPreLogin(s -> listener.onResult(s.code(), s.message()));
    } else {
      // FAILED: Support not initialized
      listener.onResult(80103L, Res.getString(Res.string("thee_login_error_not_init")));
    }
  }

  @Override
  public void login(
      Activity activity,
      ClientConfig config,
      LoginUiModel model,
      OnLoginFinishedListener listener) {
    // Late initialisation takes the key from the config, as preLogin does.
    if (!initialized) {
      // Unlike preLogin, the key and secret are not checked for emptiness on this path.
      ctKey = config.ctKey();
      initSdk(config);
      loginResultProvider.setAppKey(ctKey);
      AlLog.d("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
    }

    // Pre-Login
    preLoginProvider.checkPreLogin(callback -> {
      // Only a pre-login failure is reported to the listener passed to login; auth-page results go
      // to the listener held by LoginContext.
      if (callback.success()) {
        // OK: Open authorization page
        apiUrl = config.ctApi();
        openAuthPage(activity, model);
      } else {
        // FAILED: Prelogin fail
        LoginContext.notifyFailure(listener, callback.code(), callback.message());
      }
    });
  }

  /** Open Ct authorization page */
  public final void openAuthPage(Activity activity, LoginUiModel model) {
    // Captured once, so every result from this page goes to the listener LoginContext held when
    // the page opened.
    final OnLoginFinishedListener loginListener = LoginContext.getInstance().getLoginListener();
    CtUiAssemble assemble = new CtUiAssemble(activity.getLayoutInflater());
    // Authorization page callback
    ResultListener resultListener = new ResultListener() {
      @Override
      public void onResult(String data) {
        CtLoginResult loginResult = CtLoginResult.parse(data);
        AlLog.d("====== 3.3 CtUnion callback: %s", loginResult.isSuccess());
        AlLog.v("****** 3.3 CtUnion callback: %s", loginResult.getCode());

        if (loginResult.isSuccess()) {
          // Stored before buildAuthParams runs, because it reads the access and auth codes from
          // this field.
          CtLoginImpl.this.loginResult = loginResult;
          // The model's params are copied into a new HashMap, so the puts in buildAuthParams leave
          // the model's own map unchanged.
          loginResultProvider.requestLogin(
              apiUrl,
              buildAuthParams(new HashMap<>(model.getRequestParams())),
              loginListener);
        } else {
          LoginContext.notifyFailure(loginListener, loginResult.getCode(), loginResult.getMessage());
        }

        // Close the current authorization page
        CtAuth.getInstance().finishAuthActivity();
        preLoginProvider.reset();
      }
    };

    // Use Ct Sdk as well
    AlLog.d("====== 3.2 CtUnion use 3rd service...");
    MNC.showP3rdAndMNC(Res.string("thee_login_3rd_ct"));

    // Register callback functions
    registerAuthActivityCallbacks(activity, model);
    // Open authorization page
    AuthViewConfig viewConfig = assemble.buildAuthViewConfig(model);
    CtAuth.getInstance().openAuthActivity(activity, assemble.buildAuthPageConfig(model), viewConfig, resultListener);
  }

  private void registerAuthActivityCallbacks(Activity activity, final LoginUiModel model) {
    // Matches the SDK auth activity by class name, because that activity is not one of this app's
    // types.
    activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {

      // -1 means the page has not paused yet, 0 means it paused with the box checked, 1 unchecked.
      public int privacyState = -1;

      @Override
      public void onActivityPaused(Activity loginActivity) {
        if (loginActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
          CheckBox checkBox = loginActivity.findViewById(Res.id("ct_auth_privacy_checkbox"));
          if (checkBox != null) {
            // Records the user's choice, so later resumes keep it instead of reapplying the model
            // default.
            privacyState = checkBox.isChecked() ? 0 : 1;
          }
        }
      }

      @Override
      public void onActivityResumed(Activity loginActivity) {
        if (loginActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
          // Extenders are applied on every resume, not only the first.
          ViewExtender.apply(loginActivity, model.getExtenders());

          CheckBox checkBox = loginActivity.findViewById(Res.id("ct_auth_privacy_checkbox"));
          // Only before the first pause does the model's default decide the checkbox state.
          if (checkBox != null && privacyState == -1) {
            checkBox.setChecked(model.isPrivacyChecked());
          }
        }
      }

      // Registered anew for each auth page, so it goes with that page.
      @Override
      public void onActivityDestroyed(Activity loginActivity) {
        if (loginActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
          // Unregistering here stops this page's callback from acting on later auth pages.
          loginActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
      }
    });
  }

  /** Telecom authorization construction parameters */
  Map<String, String> buildAuthParams(Map<String, String> requestParams) {
    // Precondition: loginResult is set; the passed map is changed in place and returned.
    requestParams.put("accessCode", loginResult.accessCode);
    requestParams.put("authCode", loginResult.authCode);

    final Client client = LoginContext.getInstance().getClient();

    final String clientId = client.getClientId();
    requestParams.put("clientId", clientId);
    final String channel = client.getChannel();
    requestParams.put("channel", channel);
    final String packageName = App.packageName();
    requestParams.put("packageName", packageName);
    final String appSign = App.certMd5();
    requestParams.put("appSign", appSign);
    requestParams.put("service", serviceName);
    // The values are passed in the alphabetical order of their parameter keys, from accessCode to
    // service.
    final String sign =
        Api.sign(
            loginResult.accessCode,
            appSign,
            loginResult.authCode,
            channel,
            clientId,
            packageName,
            serviceName);
    requestParams.put("sign", sign);

    return requestParams;
  }

  /**
   * Named form of the pause and resume handling in registerAuthActivityCallbacks, with the same
   * privacy-state rule; it has no destroy hook, so it never unregisters itself.
   */
  private static final class AuthActivityLifecycle extends ActivityLifecycle {

    /**
     * -1 until the first pause; 0 means checked and 1 unchecked at that pause.
     */
    public int privacyState = -1;

    public final CtLoginImpl impl;
    public final LoginUiModel model;

    AuthActivityLifecycle(CtLoginImpl ctLoginImpl, LoginUiModel model) {
      this.impl = ctLoginImpl;
      this.model = model;
    }

    @Override
    public void onActivityPaused(Activity loginActivity) {
      if (loginActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
        CheckBox checkBox = loginActivity.findViewById(Res.id("ct_auth_privacy_checkbox"));
        if (checkBox != null) {
          privacyState = checkBox.isChecked() ? 0 : 1;
        }
      }
    }

    @Override
    public void onActivityResumed(Activity loginActivity) {
      if (loginActivity.getClass().getName().equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity")) {
        ViewExtender.apply(loginActivity, model.getExtenders());

        CheckBox checkBox = loginActivity.findViewById(Res.id("ct_auth_privacy_checkbox"));
        if (checkBox != null && privacyState == -1) {
          checkBox.setChecked(model.isPrivacyChecked());
        }
      }
    }
  }
}
