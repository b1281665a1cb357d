/*
 * Sends a carrier's login codes to the one-key service and turns its answer into a OneKeyUser or a
 * failure for the login's listener. Each provider fixes the SDK name, version and service at
 * construction. The app key is set later and is "" until then.
 */
package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.account.onekey.api.OneKeyUser;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns a carrier's codes into a login: posts them with the carrier SDK's name and version and
 * the service to the one-key service, which answers the number and a login token.
 */
public class LoginResultProvider {
    private final String sdkName;
    private final String sdkVersion;
    private final String serviceName;
    private String appKey = "";

    public LoginResultProvider(String sdkName, String sdkVersion, String serviceName) {
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.serviceName = serviceName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The caller's map is changed in place: the four fixed keys are written into it and overwrite
     * any the carrier set. The map must therefore be mutable.
     */
    public void requestLogin(String apiUrl, Map<String, String> params, OnLoginFinishedListener listener) {
        params.put("sdk", sdkName);
        params.put("sdk_version", sdkVersion);
        params.put("service", serviceName);
        params.put("app_key", appKey);
        Request.post().api(apiUrl).body(params).execute(JSONModel.class, result -> {
            AlLog.v("[onekey] %s login: %s", sdkName, result);
            if (!result.success()) {
                // A failed call hands the service's code and message to the listener, with no
                // user.
                LoginContext.notifyFailure(listener, result.code(), result.message());
                return;
            }
            JSONObject json = result.data().json();
            // Success reports code 0 with the mobile, token and first-check flag; missing keys
            // become "" and false.
            listener.onFinished(0, result.message(), new OneKeyUser(json.optString("mobile"), json.optString("token"),
                    json.optBoolean("is_first_check")));
        });
    }
}
