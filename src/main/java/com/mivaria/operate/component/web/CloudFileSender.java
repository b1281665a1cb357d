package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.cloud.CloudActionCaller;
import com.mivaria.operate.support.data.DataListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the vending app send a file to the client of a cloud device (a page's sendClientFile): a
 * route call "client_file" with the page's arguments as "params" (JSON text). The vending app
 * answers with "result_code" (0 on success), "result_message" and "data" (JSON text).
 */
public class CloudFileSender extends CloudActionCaller {

    public static final String ROUTE = "client_file";
    private static final int REQUEST_CODE = 0x3c2;

    public static void send(Activity activity, JSONObject args, DataListener<JSONObject> listener) {
        Bundle ext = new Bundle();
        ext.putString("route", ROUTE);
        ext.putString("params", args.toString());
        launch(activity, CloudFileSender.class, ext, listener);
    }

    @Override
    public void handleResult(Intent intent, DataListener<JSONObject> callback) {
        int code = intent.getIntExtra("result_code", 0);
        String data = intent.getStringExtra("data");
        try {
            callback.onFinished(code, intent.getStringExtra("result_message"), data == null ? null : new JSONObject(data));
        } catch (JSONException e) {
            callback.onFinished(3, e.getMessage(), null);
        }
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }
}
