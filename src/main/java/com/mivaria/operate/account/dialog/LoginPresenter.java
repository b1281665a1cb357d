package com.mivaria.operate.account.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.onekey.QuickLogin;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * The login's logic: runs each way of logging in against the backend, keeps the login
 * (UserProvider, the real-name state, the saved token for the next start) and remembers the last
 * login type and account for the popup.
 */
public class LoginPresenter {
    private static final String KEY_LAST_TYPE = "login_last_type";
    private static final String KEY_LAST_ACCOUNT = "login_last_account";
    private static final String KEY_UID = "login_uid";
    private static final String KEY_TOKEN = "login_token";
    private static final String KEY_PSW = "login_psw_";
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private static final LoginPresenter INSTANCE = new LoginPresenter();

    private final LoginModel model = new LoginModel();
    /** The login popup on screen, null when none. */
    private Dialog loginDialog;
    /** Set by a way in that handles its own outcome (vending app, one-key); used once. */
    private AlListener<Void> loginListener;

    public static LoginPresenter getInstance() {
        return INSTANCE;
    }

    /** "onekey", "phone", "password", "test" or "quick" (vending app); "" before the first login. */
    public String getLastLoginType() {
        return SdkPreference.get(KEY_LAST_TYPE, "");
    }

    public void saveLoginType(String type) {
        SdkPreference.set(KEY_LAST_TYPE, type);
    }

    /** The phone or account of the last phone or password login, "" when none. */
    public String getLastAccount() {
        return SdkPreference.get(KEY_LAST_ACCOUNT, "");
    }

    public boolean isValidPhone(CharSequence phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /** The pass the last password login of this account left, "" when none (never null). */
    public String getSavedPassword(String phone) {
        return SdkPreference.get(KEY_PSW + Sign.md5(phone), "");
    }

    /** The next login's outcome goes to this listener instead of ending the login. */
    public void setLoginListener(AlListener<Void> listener) {
        this.loginListener = listener;
    }

    /** Starts a login: by the token of the last login when there is one, else through the popup. */
    public void start(Activity activity) {
        String uid = SdkPreference.get(KEY_UID, "");
        String token = SdkPreference.get(KEY_TOKEN, "");
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            showLoginDialog(activity);
            return;
        }
        setLoginListener(result -> {
            if (result.success()) {
                Login.getInstance().dispatchResult(result);
            } else {
                forgetLogin();
                showLoginDialog(activity);
            }
        });
        loginByToken(ProgressDialog.show(activity, Res.string("thee_ope_loading")), uid, token);
    }

    /**
     * Opens the login popup: asks first whether the one-key login can serve this device (its
     * masked number makes the one-key tab), then shows the ways in of the login config.
     */
    void showLoginDialog(Activity activity) {
        QuickLogin quickLogin = new QuickLogin();
        quickLogin.login(activity,
                result -> openDialog(activity, quickLogin, result.success() ? LoginNonPassword.getMaskedPhone() : ""),
                (code, message, page) -> AlLog.v("[login] one-key page left: %s %s %s", code, message, page));
    }

    private void openDialog(Activity activity, QuickLogin quickLogin, String phone) {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        LoginDialogEntity entity = new LoginDialogEntity(OperateProvider.getInstance().getConfig().login, phone);
        LoginDialog dialog = new LoginDialog(activity, entity, quickLogin);
        loginDialog = dialog;
        dialog.show();
        dialog.setupTabs();
    }

    /** Asks the backend for an SMS code: the popup counts down, or shows where to send an upstream SMS. */
    public void sendSmsCode(LoginDialogView dialog, EditText phone, TextView codeLabel) {
        model.requestSmsCode(phone.getText().toString().trim(), result -> {
            if (!result.success()) {
                ActivityExt.toast(result.message());
                return;
            }
            JSONObject json = result.data().json();
            if ("up".equals(json.optString("type"))) {
                dialog.showSmsDialog(json.optString("phone"), json.optString("body"), json.optString("message"));
            } else {
                dialog.startCountdown(codeLabel, phone, json.optInt("countdown", 60), json.optString("type"));
            }
        });
    }

    /**
     * An account (password or test) login. A password login keeps the pass the answer gives for
     * the account, which the next login of the account sends along.
     */
    public void accountLogin(Dialog dialog, CheckEntity check, String account, String password, String pswHash,
                             boolean isTest) {
        ProgressDialog progress = ProgressDialog.show(dialog.getOwnerActivity(), Res.string("thee_ope_loading"));
        model.loginByPassword(account, password, pswHash, isTest, check, result -> {
            if (result.success() && !isTest && !TextUtils.isEmpty(result.data().getPswHash())) {
                SdkPreference.set(KEY_PSW + Sign.md5(account), result.data().getPswHash());
            }
            onAnswer(progress, result, isTest ? "test" : "password", account);
        });
    }

    /** Forgets the saved token, so the next start asks the player. */
    public void forgetLogin() {
        SdkPreference.set(KEY_UID, "");
        SdkPreference.set(KEY_TOKEN, "");
    }

    public void loginByToken(ProgressDialog dialog, String uid, String token) {
        model.loginByToken(uid, token, result -> onAnswer(dialog, result, null, null));
    }

    /** The one-key login with the token the one-key service gave. */
    public void login(ProgressDialog dialog, String token, String mobile, boolean isFirstCheck) {
        model.loginByOneKey(token, mobile, isFirstCheck, result -> onAnswer(dialog, result, null, null));
    }

    public void phoneLogin(Activity activity, String phone, String code) {
        ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_loading"));
        model.loginBySms(phone, code, result -> onAnswer(dialog, result, "phone", phone));
    }

    /**
     * A login answer: keeps a success; then the set listener hears it, else a success ends the
     * login and a failure shows the server's message.
     */
    private void onAnswer(ProgressDialog dialog, AlResult<LoginEntity> result, String type, String account) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (result.success()) {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            loginDialog = null;
            keep(result.data());
            if (type != null) {
                saveLoginType(type);
                SdkPreference.set(KEY_LAST_ACCOUNT, account);
            }
        }
        AlListener<Void> listener = loginListener;
        loginListener = null;
        AlResult<Void> outcome = new AlResult<>(result);
        if (listener != null) {
            listener.onFinished(outcome);
        } else if (result.success()) {
            Login.getInstance().dispatchResult(outcome);
        } else {
            ActivityExt.toast(result.message());
        }
    }

    private void keep(LoginEntity entity) {
        OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
        try {
            OperateProvider.getInstance().setAntiPresenter(new AntiPresenter(new JSONObject(entity.getAnti())));
        } catch (JSONException e) {
            AlLog.e(e, "[login] anti: %s", entity.getAnti());
        }
        SdkPreference.set(KEY_UID, entity.getUid());
        SdkPreference.set(KEY_TOKEN, entity.getToken());
    }
}
