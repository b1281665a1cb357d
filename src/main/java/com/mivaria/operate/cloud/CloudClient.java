package com.mivaria.operate.cloud;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client that a cloud device streams the game to, as the server config describes it
 * ("client_info"): its "mode" is "app" (the vending app plays it) or "device" (a cloud phone).
 */
public class CloudClient {

    private final JSONObject info;

    CloudClient(JSONObject info) {
        this.info = info;
    }

    /** The client described by the JSON text, null for none (empty or not JSON). */
    static CloudClient parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new CloudClient(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isAppMode() {
        return "app".equals(info.optString("mode"));
    }

    public boolean isDeviceMode() {
        return "device".equals(info.optString("mode"));
    }

    public String toJson() {
        return info.toString();
    }
}
