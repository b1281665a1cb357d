package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.account.dialog.LoginEntity;

/**
 * Holds who is logged in: the login answer, the game account in use and the platform user. Before
 * a login (and after a logout) the user infos are empty and the login entity null.
 */
public class UserProvider {
    /** What OperateProvider's observers hear when the user logs in or out. */
    public enum LoginStatus {
        onLogin, onLogout
    }

    private LoginEntity loginEntity;
    private UserInfoEntity userInfo = new UserInfoEntity("", "");
    private PlatformUserInfoEntity platformUserInfo = new PlatformUserInfoEntity(null);
    private String serverSerial = "";

    public LoginEntity getLoginEntity() {
        return loginEntity;
    }

    public UserInfoEntity getUserInfo() {
        return userInfo;
    }

    public PlatformUserInfoEntity getPlatformUserInfo() {
        return platformUserInfo;
    }

    /** The serial the server gave this device with the last login, "" before. */
    public String getServerSerial() {
        return serverSerial;
    }

    /** Keeps a login answer: the login, its game account, its platform user and its serial. */
    public void setLoginEntity(LoginEntity loginEntity) {
        this.loginEntity = loginEntity;
        if (loginEntity != null) {
            userInfo = loginEntity.getUserInfo();
            platformUserInfo = loginEntity.getPlatformUserInfo();
            serverSerial = loginEntity.getServerSerial();
        }
    }

    /** The game account now in use (after an account switch). */
    public void setUserInfo(UserInfoEntity userInfo) {
        this.userInfo = userInfo == null ? new UserInfoEntity("", "") : userInfo;
    }

    /** A refreshed login token replaces the one of the current login. */
    public void updateToken(String token) {
        if (loginEntity != null) {
            loginEntity.setToken(token);
        }
    }

    /** Forgets the login (logout). */
    public void clear() {
        loginEntity = null;
        userInfo = new UserInfoEntity("", "");
        platformUserInfo = new PlatformUserInfoEntity(null);
        serverSerial = "";
    }
}
