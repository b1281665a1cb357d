package com.mivaria.operate.account.onekey.api;

/** What the one-key service answers for the carrier's number: the number, a login token, and whether it is the number's first check. */
public class OneKeyUser {
    private final String mobile;
    private final String token;
    private final boolean firstCheck;

    public OneKeyUser(String mobile, String token, boolean firstCheck) {
        this.mobile = mobile;
        this.token = token;
        this.firstCheck = firstCheck;
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }

    public boolean isFirstCheck() {
        return firstCheck;
    }
}
