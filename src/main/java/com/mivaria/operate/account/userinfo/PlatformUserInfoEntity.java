package com.mivaria.operate.account.userinfo;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The platform user behind a login (the "user" object of a login answer): nick, avatar, the
 * masked and the encrypted mobile, and whether a password is set. All empty before a login.
 */
public class PlatformUserInfoEntity implements Serializable {
    private final String nick;
    private final String avatar;
    private final String mobile;
    private final String encryptMobile;
    private final boolean hasSetPassword;

    public PlatformUserInfoEntity(JSONObject user) {
        JSONObject json = user == null ? new JSONObject() : user;
        nick = json.optString("nick");
        avatar = json.optString("avatar");
        mobile = json.optString("mobile");
        encryptMobile = json.optString("encrypt_mobile");
        hasSetPassword = json.optBoolean("has_set_password");
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEncryptMobile() {
        return encryptMobile;
    }

    public boolean getHasSetPassword() {
        return hasSetPassword;
    }
}
