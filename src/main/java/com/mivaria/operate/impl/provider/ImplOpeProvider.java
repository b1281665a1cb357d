/*
 * Gathers the impl's view of host state from OperateProvider on each call, so users, device,
 * parameters and activity are as current as the host's. Only two things are held on the singleton:
 * the parsed Config, cached against the host's "impl" JSON object, and the time machine, created
 * on first use. Both of their getters are synchronized so concurrent callers share one instance of
 * each.
 */
package com.mivaria.operate.impl.provider;

import android.app.Activity;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.impl.vending.download.VendingAppDownloadModel;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The impl's view of the host: its settings (the server config's "impl"), the user, the device,
 * the request parameters, the activity on top and the shared one-second time machine.
 */
public class ImplOpeProvider {
    private static final ImplOpeProvider INSTANCE = new ImplOpeProvider();
    private ImplTimeMachine timeMachine;
    private JSONObject configSource;
    private Config config;

    public static ImplOpeProvider getInstance() {
        return INSTANCE;
    }

    /** Read again only when the host fetched a new server config. */
    public synchronized Config config() {
        ConfigModel host = OperateProvider.getInstance().getConfig();
        JSONObject source = host == null ? null : host.impl;
        // The check is by reference, so a host config carrying an equal but newly parsed "impl"
        // object still triggers a rebuild. A null source is parsed once as an empty object, then
        // kept while the source stays null.
        if (config == null || source != configSource) {
            configSource = source;
            config = new Config(source == null ? new JSONObject() : source);
        }
        return config;
    }

    public ImplUserModel getUserModel() {
        UserProvider users = OperateProvider.getInstance().getUserProvider();
        LoginEntity login = users.getLoginEntity();
        UserInfoEntity info = users.getUserInfo();
        // The account comes from the user info, while uid and token come from the login entity;
        // either may be missing independently, and ImplUserModel turns each null into "".
        return new ImplUserModel(info == null ? null : info.getAccount(),
                login == null ? null : login.getUid(), login == null ? null : login.getToken());
    }

    public ImplPlatformUserModel getPlatformUserModel() {
        return new ImplPlatformUserModel(OperateProvider.getInstance().getUserProvider().getPlatformUserInfo());
    }

    public ImplDeviceModel getDeviceModel() {
        OperateProvider host = OperateProvider.getInstance();
        // A missing "hostPackageName" run parameter becomes "" in ImplDeviceModel.
        return new ImplDeviceModel(host.isCloudDevice(), host.getDevice(), host.getRunParams().get("hostPackageName"));
    }

    public CommonParams getCommonParams() {
        return new CommonParams(OperateProvider.getInstance().getCommonParams());
    }

    public Activity getActivity() {
        return OperateProvider.getInstance().getCurrentActivity();
    }

    /** Ticks every second while the impl runs (started again after a stop). */
    public synchronized ImplTimeMachine getTimeMachine() {
        if (timeMachine == null) {
            timeMachine = new ImplTimeMachine(1);
        }
        // start() does nothing while already running, so every call here leaves the machine
        // ticking, including a restart from tick 0 after a stop().
        timeMachine.start();
        return timeMachine;
    }

    /** The parameters every request carries. */
    public static class CommonParams {
        private final Map<String, String> params;

        CommonParams(Map<String, String> params) {
            this.params = params;
        }

        /** A copy that the caller may add to. */
        public Map<String, String> toMap() {
            // A new map per call keeps the host's map unchanged by callers that add request
            // fields.
            return new HashMap<>(params);
        }
    }

    /** {"vending":{"app_download":{..}},"game_tool":{..}} */
    public static class Config {
        public final Vending vending;
        public final JSONObject gameTool;

        Config(JSONObject json) {
            vending = new Vending(optObject(json, "vending"));
            gameTool = optObject(json, "game_tool");
        }
    }

    public static class Vending {
        public final VendingAppDownloadModel appDownload;

        Vending(JSONObject json) {
            appDownload = new VendingAppDownloadModel(optObject(json, "app_download"));
        }
    }

    /**
     * Returns an empty object when the key is absent or not an object, so Config, Vending and
     * gameTool are never null.
     */
    static JSONObject optObject(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
}
