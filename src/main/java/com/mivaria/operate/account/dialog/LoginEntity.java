package com.mivaria.operate.account.dialog;

/**
 * The answer of a login: the login token and the player's uid.
 */
public class LoginEntity {
    private final String token;
    private final String uid;

    public LoginEntity(String token, String uid) {
        this.token = token;
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }
}
