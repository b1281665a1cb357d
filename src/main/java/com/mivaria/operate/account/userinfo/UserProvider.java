package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * Holds who is logged in: the login answer and the user's info. Before a login the user info is
 * empty and the login entity null.
 */
public class UserProvider {
    /** What OperateProvider's observers hear when the user logs in or out. */
    public enum LoginStatus {
        onLogin, onLogout
    }

    private LoginEntity loginEntity;
    private UserInfoEntity userInfo = new UserInfoEntity("", "");
    private String serverSerial = "";

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    /** The serial the server gave this device with the last login, "" before. */
    public String getServerSerial() {
        return serverSerial;
    }
}
