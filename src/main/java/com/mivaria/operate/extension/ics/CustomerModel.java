/*
 * Reads a customer-service page config from a response: isSuccess takes only HTTP status 200 whose
 * JSON also passes the JSONLint checks on code and result, and parse then copies the result
 * object's fields.
 */
package com.mivaria.operate.extension.ics;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The customer-service page that "conf" (func=customer) names: {"code":0,"result":{"url":"..",
 * "customer_service":true,"title":"..","navigation":0}}. customer_service false means the
 * feedback page.
 */
public class CustomerModel implements ResponseModel {
    public boolean customerService;
    public String title;
    public int navigation;
    public String url;

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject result) {
        // Missing keys get org.json's defaults: false, 0, or an empty string, never null.
        customerService = result.optBoolean("customer_service");
        title = result.optString("title");
        navigation = result.optInt("navigation");
        url = result.optString("url");
    }
}
