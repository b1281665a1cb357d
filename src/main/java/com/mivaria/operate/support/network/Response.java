package com.mivaria.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A server's raw answer: the HTTP code and the body's bytes, readable as JSON.
 */
public class Response {
    private final int code;
    private final byte[] data;
    private JSONObject json;
    private boolean jsonRead;

    Response(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    /** The HTTP status code. */
    public int code() {
        return code;
    }

    /** The body's bytes, empty when there was no body. */
    public byte[] data() {
        return data;
    }

    /** The body as a JSON object, null when it is not one. */
    public synchronized JSONObject json() {
        if (!jsonRead) {
            jsonRead = true;
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                json = null;
            }
        }
        return json;
    }

    boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
