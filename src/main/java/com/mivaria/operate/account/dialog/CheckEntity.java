package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The risk-check fields of the login config ("check": {"scene": ..., ...}); an account login
 * sends them along so the server knows which check the login passed through.
 */
public class CheckEntity {
    private final Map<String, String> params = new HashMap<>();

    public CheckEntity(JSONObject check) {
        if (check == null) {
            return;
        }
        Iterator<String> keys = check.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put("check_" + key, check.optString(key));
        }
    }

    public Map<String, String> params() {
        return params;
    }
}
