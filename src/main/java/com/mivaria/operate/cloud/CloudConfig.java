package com.mivaria.operate.cloud;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The cloud settings the server gives for a run on a cloud device ("cloud-config"): {"code":0,
 * "result":{..}}.
 */
public class CloudConfig implements ResponseModel {

    /** The "result" object as it came. */
    public JSONObject values = new JSONObject();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject result) {
        values = result;
    }
}
