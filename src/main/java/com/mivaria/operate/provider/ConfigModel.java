package com.mivaria.operate.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server config fetched at start: {"code":0,"result":{"sem_config":{..},"cloud":{"models":[..]},
 * "client_info":{..},"im":{..}}}.
 */
public class ConfigModel implements ResponseModel {
    public SemConfig semConfig = new SemConfig(new JSONObject());
    public Cloud cloud = new Cloud(new JSONObject());
    public Settings settings = new Settings(new JSONObject());
    public OneKey oneKey = new OneKey(new JSONObject());
    /** The login popup's config ("login"), read by the account part. */
    public JSONObject login = new JSONObject();
    /** The impl module's settings (its vending download offer, the game tool), read by the impl. */
    public JSONObject impl = new JSONObject();
    public Payment payment = new Payment(new JSONObject());
    public PayConfig payConfig = new PayConfig(new JSONObject());
    public Startup startup = new Startup(new JSONObject());
    public UserCenter userCenter = new UserCenter(new JSONObject());
    public FabConfig fabConfig = new FabConfig(new JSONObject());
    public Im im = new Im(new JSONObject());
    public Game game = new Game(new JSONObject());
    public Mtag mtag = new Mtag(new JSONObject());
    private String clientInfo = "";
    /** The game's id on the platform (the vending app's game page). */
    public int gameId;
    public InstallConfig installConfig = new InstallConfig(new JSONObject());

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
        impl = optObject(result, "impl");
        payment = new Payment(optObject(result, "payment"));
        payConfig = new PayConfig(optObject(result, "pay_config"));
        startup = new Startup(optObject(result, "startup"));
        userCenter = new UserCenter(optObject(result, "user_center"));
        fabConfig = new FabConfig(optObject(result, "fab_config"));
        gameId = result.optInt("game_id");
        installConfig = new InstallConfig(optObject(result, "install_config"));
        im = new Im(optObject(result, "im"));
        game = new Game(optObject(result, "game"));
        mtag = new Mtag(optObject(result, "mtag"));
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

    /** The cashier page that a game's payment opens. */
    public static class Payment {
        public final String value;

        public Payment(JSONObject json) {
            value = json.optString("value");
        }
    }

    /** Payment settings: the goods' description sent with an Alipay order. */
    public static class PayConfig {
        public final String body;

        public PayConfig(JSONObject json) {
            body = json.optString("body");
        }
    }

    /**
     * The launch ads: whether they show in the cloud's app and device modes, and whether the
     * coupon popup follows them by itself.
     */
    public static class Startup {
        public final boolean showInAppMode;
        public final boolean showInDeviceMode;
        public final boolean autoShowCoupon;

        public Startup(JSONObject json) {
            showInAppMode = json.optBoolean("show_in_app_mode");
            showInDeviceMode = json.optBoolean("show_in_device_mode");
            autoShowCoupon = json.optBoolean("auto_show_coupon");
        }
    }

    /** The floating ball: whether it shows and the user-centre page a click opens. */
    public static class FabConfig {
        public final boolean enabled;
        public final String defaultPage;

        public FabConfig(JSONObject json) {
            enabled = json.optBoolean("enabled");
            defaultPage = json.optString("default_page");
        }
    }

    /** Whether the SDK listens for the install of the vending app it downloaded. */
    public static class InstallConfig {
        public final boolean listenInstall;

        public InstallConfig(JSONObject json) {
            listenInstall = json.optBoolean("listen_install");
        }
    }

    /** The in-game chat: whether it runs, and the app's client id and secret at the chat service. */
    public static class Im {
        private final boolean enabled;
        public final String clientId;
        public final String clientSecret;

        public Im(JSONObject json) {
            enabled = json.optBoolean("enabled");
            clientId = json.optString("client_id");
            clientSecret = json.optString("client_secret");
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            return "Im{enabled=" + enabled + ", clientId=" + clientId + "}";
        }
    }

    /** The game as the server knows it. */
    public static class Game {
        public final String name;
        public final String clientId;

        public Game(JSONObject json) {
            name = json.optString("name");
            clientId = json.optString("client_id");
        }
    }

    /** The marketing tag the game runs under. */
    public static class Mtag {
        public final String id;

        public Mtag(JSONObject json) {
            id = json.optString("id");
        }
    }

    /** The user centre's coupon pages: the coupons to get and the user's own. */
    public static class UserCenter {
        public final String couponUrl;
        public final String myCouponUrl;

        public UserCenter(JSONObject json) {
            couponUrl = json.optString("coupon_url");
            myCouponUrl = json.optString("my_coupon_url");
        }
    }
}
