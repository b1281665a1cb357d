/*
 * Gathers distribution identifiers into distIds and derives apkChannel from them. The sources are
 * values embedded in the APK's signing blocks, the Android ID and the OAID. initDistIds runs
 * readDistChannels only outside virtual and cloud environments. readDistChannels copies the
 * channel info's extras and then, according to SemConfig flags, overrides the channel from some
 * blocks and merges JSON from others. setOaid adds to the same map, and toJsonString serialises
 * whatever has been collected so far.
 */
package com.mivaria.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.m.channel.reader.ChannelInfo;
import com.m.channel.reader.ChannelReader;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.ChainedJSON;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DistIdProvider {
    public static final String APK_CHANNEL_KEY = "apkChannel";
    public static final String KWAI_CHANNEL_KEY = "kwaiChannel";

    /**
     * Mutable map that getDistIds hands out directly; DeviceProvider iterates it, so later
     * additions show up in every device JSON built afterwards.
     */
    public final Map<String, String> distIds = new HashMap<>();
    /**
     * Empty until a channel is found; initDistIds fills it from the plain channel extra only when
     * it is still empty.
     */
    public String apkChannel = "";
    public String oaid = "";

    public String androidId = "";

    public DistIdProvider() {}

    public String getApkChannel() {
        return apkChannel;
    }

    /**
     * Returns empty and clears the cache whenever the config is missing or androidIdEnabled is
     * off, so turning the flag off takes effect on the next call. Otherwise the id is read once
     * and cached. An id made only of zeros is blanked, so it is read again on every later call.
     */
    public String readAndroidId() {
        ConfigModel config = OperateProvider.getInstance().getConfig();
        if (config == null
                || config.semConfig == null
                || !config.semConfig.androidIdEnabled) {
            androidId = "";
        } else if (TextUtils.isEmpty(androidId)) {
            Context context = AlContext.appContext();
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
            AlLog.v("[IDS] sdk read android_id: %s", androidId);
            if (androidId.matches("0+")) {
                androidId = "";
                AlLog.v("[IDS] this android_id match '0+', ignore it");
            }
        }
        return androidId;
    }

    public String getOaid() {
        return oaid;
    }

    public void initDistIds() {
        Map<String, String> runParams = OperateProvider.getInstance().getRunParams();
        // Any non-empty run_type counts as virtual here, while DeviceProvider checks for the
        // multiapp value specifically.
        boolean isVirtual = runParams != null && !TextUtils.isEmpty(runParams.get("run_type"));
        boolean isCloud = OperateProvider.getInstance().isCloudDevice();
        // only read distribution ids when apk is running on true device
        if (!isCloud && !isVirtual) {
            readDistChannels();
            // The plain channel extra is always removed from the map. It becomes apkChannel,
            // stored under the apkChannel key, only when readDistChannels found no channel.
            String channel = distIds.remove("channel");
            if (TextUtils.isEmpty(apkChannel) && !TextUtils.isEmpty(channel)) {
                apkChannel = channel;
                distIds.put(APK_CHANNEL_KEY, channel);
            }
            AlLog.v("[IDS] init distribution ids: ids: %s, channel: %s", distIds, apkChannel);
        } else {
            AlLog.v("[IDS] ignore dist ids init in virtual app or cloud device, virtual: %s, cloud: %s", isVirtual, isCloud);
        }
    }

    public Map<String, String> getDistIds() {
        return distIds;
    }

    /**
     * The channel starts as the reader's own value, and each enabled flag block below then
     * overrides it in order, so the last enabled block with data wins. For example, with
     * ttChannelEnabled and txChannelEnabled both on and both blocks present, the raw text of
     * 0x881155FF is used. getConfig().semConfig is dereferenced without a check, so the config
     * must already be loaded.
     */
    public void readDistChannels() {
        ApplicationInfo appinfo = App.applicationInfo();
        if (null == appinfo) {
            AlLog.v("[IDS] Impossible! unable to get ApplicationInfo");
            return;
        }

        int kssigIds[] = new int[]{0x71123456, 0x71123457, 0x71123458};

        File apkSrcFile = new File(appinfo.sourceDir);
        // The reader is built with every block id that this method reads later.
        ChannelReader reader = new ChannelReader(apkSrcFile, new int[]{0x99666666, 0x881155FF, kssigIds[0], kssigIds[1], kssigIds[2], 0x439A0000, 0x710987BD});
        AlLog.v("[IDS] read thee channel id...");
        ChannelInfo channelInfo = reader.read();
        // copy extra ids carried by the channel info
        if (channelInfo.getExtras() != null) {
            Iterator<String> iterator = channelInfo.getExtras().keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    distIds.put(key, channelInfo.getExtras().getString(key));
                } catch (JSONException e) {
                    AlLog.wtf(e, "read distribute id failed: %s", e.getMessage());
                }
            }
        }
        String channel = channelInfo.getChannel();

        ConfigModel.SemConfig config = OperateProvider.getInstance().getConfig().semConfig;
        AlLog.v("[IDS] read prompt distribution id with config: %s", config);
        if (config.ttChannelEnabled) {
            AlLog.v("[IDS] read tt channel id...");
            byte[] ttChannelId = reader.readBlock(0x99666666);
            if (ttChannelId != null && ttChannelId.length > 0) {
                String ttChannelString = new String(ttChannelId);
                JSONObject ttobj = parseJson(ttChannelString);
                String upchannelId = ttobj.optString("hume_channel_id");
                // A missing or empty id field keeps the channel found so far.
                if (!TextUtils.isEmpty(upchannelId)) {
                    channel = upchannelId;
                }
            }
        }
        if (config.txChannelEnabled) {
            AlLog.v("[IDS] read tx channel id...");
            byte[] txChannelId = reader.readBlock(0x881155FF);
            try {
                if (txChannelId != null && txChannelId.length > 0) {
                    // The raw block text becomes the channel without any parsing.
                    channel = new String(txChannelId, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                AlLog.wtf(e, "read distribute id failed: %s", e.getMessage());
            }
        }
        if (config.ksChannelEnabled || config.kwaiChannelEnabled) {
            AlLog.v("[IDS] read ks channel id...");
            // Stops at the first of the three blocks whose JSON has the key. If that key's value
            // is empty, the channel is cleared, and apkChannel is then left untouched below.
            for (int i = 0; i < 3; i++) {
                byte[] kssigData = reader.readBlock(kssigIds[i]);
                if (kssigData != null && kssigData.length > 0) {
                    try {
                        String kssig = new String(kssigData, "UTF-8");
                        JSONObject ksJson = parseJson(kssig);
                        AlLog.v("[IDS] get KS id: %s", ksJson);
                        if (ksJson.has("kwaiChannel")) {
                            channel = ksJson.optString("kwaiChannel");
                            break;
                        }
                    } catch (UnsupportedEncodingException e) {
                        AlLog.wtf(e, "read distribute id failed: %s", e.getMessage());
                    }
                }
            }
        }
        // Only a non-empty result updates apkChannel, so an earlier value survives.
        if (!TextUtils.isEmpty(channel)) {
            this.apkChannel = channel;
            distIds.put(APK_CHANNEL_KEY, channel);
        }

        // These remaining blocks do not change the channel; their JSON keys are merged into
        // distIds and overwrite same-named extras.
        if (config.txCloudEnabled) {
            AlLog.v("[IDS] read tencent cloud channel id...");
            byte[] configJson = reader.readBlock(0x439A0000);
            if (configJson != null && configJson.length > 0) {
                try {
                    String configStr = new String(configJson, "UTF-8");
                    AlLog.v("[IDS] get tx cloud id: %s", configStr.trim());
                    putJsonEntries(configStr);
                } catch (UnsupportedEncodingException e) {
                    AlLog.wtf(e, "read distribute id failed: %s", e.getMessage());
                }
            }
        }
        if (config.baiduChannelEnabled) {
            AlLog.v("[IDS] read baidu channel id...");
            byte[] configJson = reader.readBlock(0x710987BD);
            if (configJson != null && configJson.length > 0) {
                try {
                    String id = new String(configJson, "UTF-8");
                    if (!TextUtils.isEmpty(id)) {
                        // Quotes and # are stripped before Base64 decoding; for example, a block
                        // reading "e30="# becomes e30=, which decodes to {} and adds no entries.
                        id = id.replaceAll("\"", "");
                        id = id.replaceAll("#", "");
                    }
                    configJson = Base64.decode(id.getBytes(), Base64.NO_WRAP);
                    id = new String(configJson);
                    AlLog.v("[IDS] get baidu cloud id: %s", id);
                    putJsonEntries(id);
                } catch (UnsupportedEncodingException e) {
                    AlLog.wtf(e, "read distribute id failed: %s", e.getMessage());
                }
            }
        }
        // Renaming makes the key appear as BDVID rather than BD_VID in the upper-cased device
        // JSON.
        if (distIds.containsKey("bd_vid")) {
            String bdVid = distIds.remove("bd_vid");
            distIds.put("bdvid", bdVid);
        }
    }

    public String toJsonString() {
        ChainedJSON json = new ChainedJSON(distIds);
        return json.toString();
    }

    public final JSONObject parseJson(String jsonStr) {
        ChainedJSON json = new ChainedJSON(jsonStr);
        return json.realObject();
    }

    /**
     * Also mirrored into distIds under oaid, so it appears as OAID in the device JSON; a null
     * value is stored but skipped there by the empty check.
     */
    public void setOaid(String oaid) {
        this.oaid = oaid;
        distIds.put("oaid", oaid);
    }

    /**
     * Values that are not strings are stored in string form through optString, and a later key
     * overwrites an existing entry with the same name.
     */
    public final void putJsonEntries(String configJson) {
        JSONObject config = parseJson(configJson);
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final String value = config.optString(key, "");
            distIds.put(key, value);
        }
    }
}
