package com.mivaria.operate.im.port.api;

/** One message the chat service pushed: its id and its text (as the sender gave it). */
public class PushResult {
    private final String id;
    private final String message;

    PushResult(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PushResult{id=" + id + ", message=" + message + "}";
    }
}
