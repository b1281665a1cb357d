package com.mivaria.operate.account.dialog;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The answer of a login: the login token and the player's uid, whether the login registered the
 * user, the game account ("account": account and token), the platform user ("user"), the real-name
 * state ("anti"), the device's server serial and, after an account login, the account's pass
 * ("psw_hash").
 */
public class LoginEntity implements ResponseModel, Serializable {
    private String token = "";
    private String uid = "";
    private boolean register;
    private UserInfoEntity userInfo = new UserInfoEntity("", "");
    private PlatformUserInfoEntity platformUserInfo = new PlatformUserInfoEntity(null);
    private String serverSerial = "";
    private String anti = "{}";
    private String pswHash = "";

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject result) {
        token = result.optString("token");
        uid = result.optString("uid");
        register = result.optBoolean("is_register");
        JSONObject account = result.optJSONObject("account");
        if (account != null) {
            userInfo = new UserInfoEntity(account.optString("account"), account.optString("token"));
        }
        platformUserInfo = new PlatformUserInfoEntity(result.optJSONObject("user"));
        serverSerial = result.optString("server_serial");
        JSONObject antiJson = result.optJSONObject("anti");
        anti = antiJson == null ? "{}" : antiJson.toString();
        pswHash = result.optString("psw_hash");
    }

    public String getToken() {
        return token;
    }

    /** A refreshed login token (the user centre's refreshToken). */
    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public boolean isRegister() {
        return register;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    public String getServerSerial() {
        return serverSerial;
    }

    /** The pass an account login leaves for the next login of that account, "" when none. */
    public String getPswHash() {
        return pswHash;
    }

    /** The "anti" object as JSON text ("{}" when the answer had none). */
    public String getAnti() {
        return anti;
    }
}
