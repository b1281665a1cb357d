package com.mivaria.operate.account.onekey.main;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;

import org.json.JSONObject;

/**
 * The carriers' keys from the server config ("one_key"): China Telecom's key, secret and service
 * address, China Mobile's id, key and service address. A relative address is the backend's.
 */
public class ClientConfig {
    private final JSONObject json;

    public ClientConfig(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    private static String api(String value) {
        return TextUtils.isEmpty(value) || value.startsWith("http") ? value : ApiProvider.BASE_URL + value;
    }

    public String ctKey() {
        return json.optString("ct_key");
    }

    public String ctSecret() {
        return json.optString("ct_secret");
    }

    public String ctApi() {
        return api(json.optString("ct_api"));
    }

    public String cmId() {
        return json.optString("cm_id");
    }

    public String cmKey() {
        return json.optString("cm_key");
    }

    public String cmApi() {
        return api(json.optString("cm_api"));
    }
}
