package com.mivaria.operate.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server config fetched at start: {"code":0,"result":{"sem_config":{..},"cloud":{"models":[..]},
 * "client_info":{..}}}.
 */
public class ConfigModel implements ResponseModel {
    public SemConfig semConfig = new SemConfig(new JSONObject());
    public Cloud cloud = new Cloud(new JSONObject());
    public Settings settings = new Settings(new JSONObject());
    public OneKey oneKey = new OneKey(new JSONObject());
    /** The login popup's config ("login"), read by the account part. */
    public JSONObject login = new JSONObject();
    private String clientInfo = "";

    public ConfigModel() {
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return status == 200 && new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    /** Given the "result" object. */
    @Override
    public void parse(JSONObject result) {
        semConfig = new SemConfig(optObject(result, "sem_config"));
        cloud = new Cloud(optObject(result, "cloud"));
        settings = new Settings(optObject(result, "settings"));
        oneKey = new OneKey(optObject(result, "one_key"));
        login = optObject(result, "login");
        JSONObject client = result.optJSONObject("client_info");
        clientInfo = client == null ? "" : client.toString();
    }

    private static JSONObject optObject(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /** The cloud client's info as JSON text, "" when the server gave none. */
    public String getClientInfo() {
        return clientInfo;
    }

    /** Which device and distribution ids the SDK may read and send. */
    public static class SemConfig {
        public final boolean androidIdEnabled;
        public final boolean ttChannelEnabled;
        public final boolean txChannelEnabled;
        public final boolean ksChannelEnabled;
        public final boolean kwaiChannelEnabled;
        public final boolean txCloudEnabled;
        public final boolean baiduChannelEnabled;
        public final boolean deviceDetailEnabled;

        public SemConfig(JSONObject json) {
            androidIdEnabled = json.optBoolean("android_id_enabled");
            ttChannelEnabled = json.optBoolean("tt_channel_enabled");
            txChannelEnabled = json.optBoolean("tx_channel_enabled");
            ksChannelEnabled = json.optBoolean("ks_channel_enabled");
            kwaiChannelEnabled = json.optBoolean("kwai_channel_enabled");
            txCloudEnabled = json.optBoolean("tx_cloud_enabled");
            baiduChannelEnabled = json.optBoolean("baidu_channel_enabled");
            deviceDetailEnabled = json.optBoolean("device_detail_enabled");
        }

        @Override
        public String toString() {
            return "SemConfig{androidId=" + androidIdEnabled + ", tt=" + ttChannelEnabled + ", tx=" + txChannelEnabled
                    + ", ks=" + ksChannelEnabled + ", kwai=" + kwaiChannelEnabled + ", txCloud=" + txCloudEnabled
                    + ", baidu=" + baiduChannelEnabled + ", deviceDetail=" + deviceDetailEnabled + "}";
        }
    }

    /** The device models that are cloud devices. */
    public static class Cloud {
        public final JSONArray models;

        public Cloud(JSONObject json) {
            models = json.optJSONArray("models");
        }
    }

    /** Switches of the login: login codes kept in shared storage, login through the vending app. */
    public static class Settings {
        public final boolean storageCodeEnabled;
        public final boolean vendingAppLoginEnabled;

        public Settings(JSONObject json) {
            storageCodeEnabled = json.optBoolean("storage_code_enabled");
            vendingAppLoginEnabled = json.optBoolean("vending_app_login_enabled");
        }
    }

    /**
     * The one-key login's keys: the SDK's app key, and per carrier the app id/key (and secret)
     * and the address of the service that turns the carrier's token into a number.
     */
    public static class OneKey {
        public final String appKey;
        public final JSONObject carriers;

        public OneKey(JSONObject json) {
            appKey = json.optString("app_key");
            carriers = json;
        }
    }
}
