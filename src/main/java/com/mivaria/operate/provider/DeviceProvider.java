/*
 * Gathers device, app and identifier data and serialises it into the JSON string sent as the
 * device request parameter. It owns one instance of each identifier provider. init reads the
 * simulate-cloud suffix, vending ids, channel and app version. collectIds fills the vid and
 * distribution ids and reads the OAID asynchronously before reporting. buildDeviceJson merges
 * fixed fields, non-empty vending and distribution ids, the vid and the server serial into one
 * open JSONStringer, and buildUserParams appends the UID and closes it. Many getters read the
 * OperateProvider singleton's config and user data.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.anti.AntiPresenter;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.protocol.ProtocolTrace;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.TimedDataSync;
import com.mivaria.operate.support.persist.PublicSetting;
import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.security.Encode;
import com.mivaria.operate.support.security.Sign;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class DeviceProvider {
    // 虚拟机 run_type 字段
    public static final String RUN_TYPE_KEY = "run_type";
    // 模拟云手机时追加到设备型号的后缀
    public static final String SIMULATE_CLOUD_KEY = "sdk_simulate_cloud";

    public static final String MULTI_APP_VALUE = "multiapp";

    /**
     * Starts as Device.Model; init appends the simulate-cloud setting, and checkCloudModel matches
     * the combined value.
     */
    public String deviceModel;
    public final String systemVersion = Device.SystemVersion;
    /**
     * The version name and code stay empty and 0 until init reads them from App.
     */
    public String gameVersionName = "";
    public long gameVersionCode = 0L;

    /**
     * Width*height string; it stays null until getScreenResolution first builds it and is never
     * refreshed after that.
     */
    public String screenSize;

    public final NetworkType networkType = new NetworkType();

    /**
     * Set only by checkCloudModel and never cleared. It adds client info to the request params and
     * forces the detail fields into the device JSON.
     */
    public boolean isCloudDevice;

    /**
     * Set only by init, when the vending ids report run_type equal to multiapp.
     */
    public boolean isMultiApp;

    public final ChannelIdProvider channelIdProvider = new ChannelIdProvider();
    public final VendingIdsProvider vendingIdsProvider = new VendingIdsProvider();
    public final LocalUdidProvider localUdidProvider = new LocalUdidProvider();
    public final OAIdProvider oaIdProvider = new OAIdProvider();
    public final DistIdProvider distIdProvider = new DistIdProvider();
    public final VIdProvider vIdProvider = new VIdProvider();

    public DeviceProvider() {
        deviceModel = Device.Model;
    }

    /**
     * Prefers the channel DistIdProvider read from the APK. Otherwise it falls back to
     * ChannelIdProvider's saved value, which is empty if that provider found nothing or its scan
     * has not yet finished.
     */
    public String getDeviceIdentifier() {
        String apkChannel = distIdProvider.getApkChannel();
        if (TextUtils.isEmpty(apkChannel)) {
            apkChannel = channelIdProvider.getSavedChannel();
        }
        return apkChannel;
    }

    /**
     * The device entry is the whole device JSON plus the UID. For cloud devices it adds the
     * URL-encoded client info from the current config, so a loaded config is needed at that point.
     */
    public ChainedMap<String, String> buildDeviceParams() {
        ChainedMap<String, String> params = new ChainedMap<String, String>()
                .chain("device", getLoginUid());
        if (isCloudDevice) {
            ConfigModel config = OperateProvider.getInstance().getConfig();
            String clientJsonString = Encode.urlEncode(config.getClientInfo());
            params = params.chain("client", clientJsonString);
        }
        return params;
    }

    /**
     * A missing login entity gives an empty UID instead of failing.
     */
    public String getLoginUid() {
        LoginEntity profile = OperateProvider.getInstance().getUserProvider().getLoginEntity();
        String uid = profile == null ? "" : profile.getUid();
        return buildUserParams(uid);
    }

    public String getLocalUdid() {
        return localUdidProvider.getUdid();
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDistIdsJson() {
        return distIdProvider.toJsonString();
    }

    public boolean hasVid() {
        return vIdProvider.hasVid();
    }

    /**
     * Returns an empty string when there is no ids string, when the string is not valid JSON, or
     * when it has no hostPackageName.
     */
    public String getHostPackageName() {
        String vendingIds = getVendingIdsInApk();
        try {
            AlLog.i("device vendingIdsInApk %s", vendingIds);
            if (vendingIds == null) {
                return "";
            }
            JSONObject json = new JSONObject(vendingIds);
            return json.optString("hostPackageName", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The suffix is appended to Device.Model rather than to the current deviceModel, so a second
     * init does not stack it; model X with setting _c gives X_c either time.
     */
    public void init() {
        String simulateCloud = PublicSetting.get(SIMULATE_CLOUD_KEY, "");
        deviceModel = Device.Model + simulateCloud;
        vendingIdsProvider.init();
        channelIdProvider.initChannelId();
        gameVersionName = App.versionName();
        gameVersionCode = App.versionCode();
        AlLog.v("DLLImplProvider had init: %s", getLoginUid());

        Map<String, String> ids = vendingIdsProvider.getIds();
        if (ids.containsKey(RUN_TYPE_KEY) && MULTI_APP_VALUE.equals(ids.get(RUN_TYPE_KEY))) {
            isMultiApp = true;
        }
        // isMultiApp is only ever switched on here and is never reset to false.
        AlLog.v("[device] is in multi app env:" + isMultiApp);
    }

    public boolean isCloudDevice() {
        return isCloudDevice;
    }

    public boolean isMultiApp() {
        return isMultiApp;
    }

    public String getOaid() {
        return distIdProvider.getOaid();
    }

    public final String getScreenResolution() {
        // lazy init screen resolution
        if (screenSize == null) {
            screenSize = Res.screenWidth() + "*" + Res.screenHeight();
        }
        return screenSize;
    }

    /**
     * An MD5 of model, OS version and the millisecond clock, so the value changes from one
     * millisecond to the next.
     */
    public String generateNonce() {
        return Sign.md5(Device.Model + Device.SystemVersion + System.currentTimeMillis());
    }

    public Map<String, String> getVendingIds() {
        return vendingIdsProvider.getIds();
    }

    public String getVendingIdsInApk() {
        return vendingIdsProvider.getIdsInApk();
    }

    /**
     * vid and distribution ids are initialised synchronously. The listener fires only inside the
     * OAID callback, after vid generation and the dist report, and it always receives OK, even
     * when reading the OAID failed.
     */
    public void collectIds(final Activity activity, final AlListener<Void> listener) {
        vIdProvider.init();
        distIdProvider.initDistIds();
        oaIdProvider.readOaid(AlContext.appContext(), new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> result) {
                // Oaid may be void
                AlLog.v("[IDS] after read OAId: %s", result);
                String oaid = result.data();
                // A failed read leaves the previous oaid in place, yet its data, possibly null, is
                // still passed to vid generation.
                if (result.success()) {
                    distIdProvider.setOaid(oaid);
                }
                vIdProvider.generate(oaid, distIdProvider.readAndroidId(), getLocalUdid());
                DistReporter.report(activity);
                listener.onFinished(AlResult.OK);
            }
        });
    }

    /**
     * Returns an object that is still open, so the caller must add any extra keys and call
     * endObject, as buildUserParams does. Vending and distribution id keys are upper-cased, so a
     * dist id named oaid becomes OAID, and entries with empty values are left out.
     */
    public final JSONStringer buildDeviceJson() throws JSONException {
        OperateProvider operateProvider = OperateProvider.getInstance();
        TheeOptions options = TheeOperate.getOptions();
        JSONStringer jsonObject = new JSONStringer().object();
        AntiPresenter antiPresenter = OperateProvider.getInstance().getAntiPresenter();

        // Empty in builtin mode; otherwise the loaded DLL's version code as text.
        String dllVersion = "";
        if (!DLLImplApk.singleton().isBuiltinMode()) {
            int dllVersionCode = DLLImplApk.singleton().getVersionCode();
            dllVersion = String.valueOf(dllVersionCode);
        }

        // When options is null, GAME_KEY and DEBUG become empty. Without an anti presenter,
        // IS_REAL_NAME is false and both status fields are -1.
        jsonObject.key("DEVICE_IDENTIFIER").value(getLocalUdid())
                  .key("SDK_ANDROID_ID").value(getAndroidId())
                  .key("PLATFORM_TYPE").value("Android")
                  .key("SDK_VERSION").value(OperateProvider.getSdkVersion())
                  .key("GAME_KEY").value(options == null ? "" : options.getGameId())
                  .key("GAME_VERSION").value(gameVersionName)
                  .key("GAME_VERSION_CODE").value(gameVersionCode)
                  .key("DLL_VERSION_CODE").value(dllVersion)
                  .key("BID").value(AlContext.appContext().getPackageName())
                  .key("RUNTIME").value(App.runtime())
                  .key("CERT_MD5").value(App.certMd5())
                  .key("HAS_ISULAD").value(Device.isOhNext())
                  .key("CANAL_IDENTIFIER").value(getDeviceIdentifier())
                  .key("DEBUG").value(options == null ? "" : String.valueOf(options.isDebugEnabled()))
                  .key("ACCOUNT").value(operateProvider.getUserProvider().getUserInfo().getAccount())
                  .key("IS_REAL_NAME").value(antiPresenter != null && antiPresenter.isRealName())
                  .key("ID_CARD_STATUS").value(antiPresenter == null ? -1 : antiPresenter.getIdCardStatus())
                  .key("VERIFY_STATUS").value(antiPresenter == null ? -1 : antiPresenter.getVerifyStatus())
                  .key("LOGIN_TYPE").value(SdkPreference.get("KEY_LOGIN_SOURCE", ""))
                  .key("IS_EMULATOR").value(Device.isEmulator());

        // vendingIds
        for (Map.Entry<String, String> entry : vendingIdsProvider.getIds().entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                jsonObject.key(entry.getKey().toUpperCase()).value(entry.getValue());
            }
        }

        // distIds
        for (Map.Entry<String, String> entry : distIdProvider.getDistIds().entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                jsonObject.key(entry.getKey().toUpperCase()).value(entry.getValue());
            }
        }

        // vid
        if (vIdProvider.hasVid()) {
            jsonObject.key("VID").value(vIdProvider.vid);
        }

        UserProvider userProvider = OperateProvider.getInstance().getUserProvider();
        String serverSerial = "";
        if (userProvider != null) {
            serverSerial = userProvider.getServerSerial();
        }
        if (!TextUtils.isEmpty(serverSerial)) {
            jsonObject.key("SERVER_SERIAL").value(serverSerial);
        }

        // Screen, model, ROM, vending version and network fields are added only when tracing is
        // on, on a cloud device, or when OperateProvider reports device detail as enabled or
        // requested.
        if (ProtocolTrace.isEnabled()
                || isCloudDevice
                || OperateProvider.getInstance().isDeviceDetailEnabled()
                || OperateProvider.getInstance().isDeviceDetailRequested()) {
            jsonObject.key("SCREEN_RESOLUTION").value(getScreenResolution())
                      .key("DEVICE_MODEL").value(deviceModel)
                      .key("DEVICE_MODEL_VERSION").value(systemVersion)
                      .key("SYSTEM_VERSION").value(Device.SystemVersion)
                      .key("ROM_TYPE").value(Device.romType())
                      .key("VENDING_VERSION").value(App.vendingAppVersionNameCache())
                      .key("NETWORK_TYPE").value(networkType.get());
        }
        return jsonObject;
    }

    public String getAndroidId() {
        return distIdProvider.readAndroidId();
    }

    /**
     * Any JSONException, including one raised while building the base object, yields the literal
     * {} with no UID.
     */
    public final String buildUserParams(String uid) {
        try {
            JSONStringer jsonObject = buildDeviceJson();
            jsonObject.key("UID").value(uid)
                      .endObject();
            return jsonObject.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Substring match: a list entry ABC marks a device model ABC-1 as cloud, and an empty-string
     * entry matches every model. The first match ends the loop, and with no match the flag is left
     * unchanged.
     */
    public void checkCloudModel(ConfigModel.Cloud cloudModels) {
        if (cloudModels == null || cloudModels.models == null) {
            return;
        }

        JSONArray cloudModelArray = cloudModels.models;
        for (int i = 0; i < cloudModelArray.length(); i++) {
            String model = cloudModelArray.optString(i, "");
            if (deviceModel.contains(model)) {
                isCloudDevice = true;
                return;
            }
        }
    }

    public void updateVendingIds(String ids) {
        vendingIdsProvider.update(ids);
    }

    /**
     * Source of the network type name; buildDeviceJson reads it through TimedDataSync's get, which
     * calls load for fresh values.
     */
    public static class NetworkType extends TimedDataSync<String> {
        public NetworkType() {
            super(60 * 1000);
        }

        @Override
        public String load() {
            return Device.networkType().name;
        }
    }
}
