package com.mivaria.operate.account.onekey.api;

/** Who uses the one-key login: the game's app id (the client id) and the SDK's app key (the channel). */
public class Client {
    private String appId = "";
    private String appKey = "";

    public Client appId(String appId) {
        this.appId = appId;
        return this;
    }

    public Client appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public String getClientId() {
        return appId;
    }

    public String getChannel() {
        return appKey;
    }
}
