package com.mivaria.operate.impl.provider;

/**
 * The logged-in user as the impl sees it; empty texts before a login.
 */
public class ImplUserModel {
    public final String account;
    public final String uid;
    public final String token;

    public ImplUserModel(String account, String uid, String token) {
        this.account = account == null ? "" : account;
        this.uid = uid == null ? "" : uid;
        this.token = token == null ? "" : token;
    }
}
