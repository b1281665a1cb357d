package com.mivaria.operate.support.network.toolbox;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * A response model that keeps the answer's JSON as it is (its "result" object when it has one).
 * An answer counts when it is HTTP 2xx, JSON, and its "code", if any, is 0.
 */
public class JSONModel implements ResponseModel {
    private JSONObject json;

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        return status >= 200 && status < 300 && data != null
                && (!data.has("code") || new JSONLint().same(0, "code").on(data));
    }

    @Override
    public void parse(JSONObject data) {
        this.json = data;
    }

    public JSONObject json() {
        return json;
    }
}
