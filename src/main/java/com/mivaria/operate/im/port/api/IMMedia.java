package com.mivaria.operate.im.port.api;

/** Who talks to the chat service: the app's client id and secret, its channel, and the user. */
public class IMMedia {
    String clientId = "";
    String clientSecret = "";
    String channel = "";
    String userId = "";
    String userToken = "";

    public IMMedia clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public IMMedia clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public IMMedia channel(String channel) {
        this.channel = channel;
        return this;
    }

    /** The chat user and its chat token; an empty user id means nobody is signed in yet. */
    public IMMedia user(String userId, String userToken) {
        this.userId = userId;
        this.userToken = userToken;
        return this;
    }

    @Override
    public String toString() {
        return "IMMedia{clientId=" + clientId + ", channel=" + channel + ", userId=" + userId + "}";
    }
}
