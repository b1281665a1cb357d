package com.mivaria.operate.account.dialog;

import com.mivaria.operate.account.accountslector.AccountsEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * The account calls to the backend. Every call posts the common device parameters with its own
 * fields; the logins answer with a {@link LoginEntity}.
 */
public class LoginModel {

    private static ChainedMap<String, String> params() {
        return OperateProvider.getInstance().getCommonParams();
    }

    private static void login(String endpoint, ChainedMap<String, String> form, AlListener<LoginEntity> listener) {
        Request.post().api(ApiProvider.BASE_URL + endpoint).body(form).execute(LoginEntity.class, listener);
    }

    /** Asks for an SMS code; the answer says the countdown and, for an upstream SMS, where to send what. */
    public void requestSmsCode(String phone, AlListener<JSONModel> listener) {
        Request.post().api(ApiProvider.BASE_URL + "sms-code").body(params().chain("phone", phone))
                .execute(JSONModel.class, listener);
    }

    public void loginBySms(String phone, String code, AlListener<LoginEntity> listener) {
        login("login-sms", params().chain("phone", phone).chain("code", code), listener);
    }

    /** An account login; pswHash is the pass a former login of this account left, "" when none. */
    public void loginByPassword(String account, String password, String pswHash, boolean isTest, CheckEntity check,
                                AlListener<LoginEntity> listener) {
        ChainedMap<String, String> form = params().chain("account", account).chain("password", password)
                .chain("psw_hash", pswHash).chain("is_test", isTest ? "1" : "0");
        if (check != null) {
            form.putAll(check.params());
        }
        login("login-password", form, listener);
    }

    /** A login by a token that the vending app or a former login gave. */
    public void loginByToken(String uid, String token, AlListener<LoginEntity> listener) {
        login("login-token", params().chain("uid", uid).chain("token", token), listener);
    }

    /** A login by the token that the one-key service gave for the carrier's number. */
    public void loginByOneKey(String token, String mobile, boolean isFirstCheck, AlListener<LoginEntity> listener) {
        login("login-onekey", params().chain("token", token).chain("mobile", mobile)
                .chain("is_first_check", isFirstCheck ? "1" : "0"), listener);
    }

    /** The login behind a (refreshed) login token. */
    public void requestLoginInfo(String token, AlListener<LoginEntity> listener) {
        login("login-info", params().chain("token", token), listener);
    }

    /** The game account of the platform user with this token; "" asks for its default account. */
    public void requestUserInfo(String token, String account, AlListener<UserInfoEntity> listener) {
        Request.post().api(ApiProvider.BASE_URL + "user-info").body(params().chain("token", token).chain("account", account))
                .execute(JSONModel.class, result -> {
                    if (!result.success()) {
                        listener.onFinished(new AlResult<>(result));
                        return;
                    }
                    JSONObject json = result.data().json();
                    listener.onFinished(new AlResult<>(result,
                            new UserInfoEntity(json.optString("account"), json.optString("token"))));
                });
    }

    /** The game accounts of the platform user with this token. */
    public void requestAccounts(String token, AlListener<AccountsEntity> listener) {
        Request.post().api(ApiProvider.BASE_URL + "accounts").body(params().chain("token", token))
                .execute(AccountsEntity.class, listener);
    }

    /** Ends the login on the server. */
    public void logout(String token, AlListener<JSONModel> listener) {
        Request.post().api(ApiProvider.BASE_URL + "logout").body(params().chain("token", token))
                .execute(JSONModel.class, listener);
    }
}
