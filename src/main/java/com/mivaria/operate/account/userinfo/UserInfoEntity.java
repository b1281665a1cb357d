package com.mivaria.operate.account.userinfo;

import java.io.Serializable;

/**
 * The logged-in player's account and user token; both empty while nobody is logged in.
 */
public class UserInfoEntity implements Serializable {
    private final String account;
    private final String token;

    public UserInfoEntity(String account, String token) {
        this.account = account == null ? "" : account;
        this.token = token == null ? "" : token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
