/*
 * Checks where the channel id comes from, how distribution ids are read from the APK signing block
 * under config switches, and what device parameters the config turns on or off. The apk helpers
 * write zip files into a temporary folder and point the app's sourceDir at them, so the providers
 * read that file as the installed APK. config() parses single-quoted JSON into a ConfigModel and
 * places it straight on the config provider. Each provider is built fresh in the test, after the
 * APK and config it should see are in place.
 */
package com.mivaria.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.impl.support.writer.ApkSigningBlock;
import com.mivaria.operate.impl.support.writer.ApkSigningPayload;
import com.mivaria.operate.impl.support.writer.BlockWriter;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The device parameters: where the channel comes from, and what the server config switches.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProviderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A zip holding classes.dex plus an empty entry for each name given, made the app's APK by
     * setting sourceDir.
     */
    private File apk(String... entries) throws Exception {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
            }
        }
        app.getApplicationInfo().sourceDir = file.getPath();
        return file;
    }

    /** A zip whose signing block holds the given id-value pairs. */
    private File apkWithPairs(Map<Integer, String> pairs) throws Exception {
        // A zip with no comment ends in the 22-byte end-of-central-directory record, whose field
        // at offset 16 is the central directory's start, little-endian.
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(1);
        }
        byte[] zip = zipBytes.toByteArray();
        ByteBuffer eocd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int centralDirectory = eocd.getInt(zip.length - 22 + 16);
        // The pairs go in in the map's order, each value as UTF-8 bytes.
        ApkSigningBlock block = new ApkSigningBlock();
        pairs.forEach((id, value) -> block.addPayload(new ApkSigningPayload(id, value.getBytes(StandardCharsets.UTF_8))));
        ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
        block.writeTo(new DataOutputStream(blockBytes));
        // The block is inserted just before the central directory, so its start moves by the
        // block's size: a directory at 100 with a 60-byte block ends up at 160.
        eocd.putInt(zip.length - 22 + 16, centralDirectory + blockBytes.size());
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Entries, then the block, then the central directory and the end record, with that
            // offset patched.
            out.write(zip, 0, centralDirectory);
            blockBytes.writeTo(out);
            out.write(zip, centralDirectory, zip.length - centralDirectory);
        }
        app.getApplicationInfo().sourceDir = file.getPath();
        return file;
    }

    private static void config(String json) throws Exception {
        ConfigModel model = new ConfigModel();
        // Single quotes turn into double quotes, so JSON can be written inside Java strings
        // without escapes.
        model.parse(new JSONObject(json.replace('\'', '"')));
        // Assigned directly, so later provider calls see this config without fetching one.
        OperateProvider.getInstance().getConfigProvider().config = model;
    }

    @Test
    public void channelComesFromMetaDataElseSignBlockElseApkEntries() throws Exception {
        ChannelIdProvider channels = new ChannelIdProvider();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(ChannelIdProvider.CHANNEL_ID_META_KEY, "meta-1");
        // The APK carries a signing-block channel too, yet meta-data wins.
        BlockWriter.write(apk(), "block-1");
        channels.initChannelId();
        assertEquals("meta-1", channels.getSavedChannel());

        // a saved channel is kept
        metaData.remove(ChannelIdProvider.CHANNEL_ID_META_KEY);
        // With the meta-data gone, the channel saved in preferences is still returned.
        channels.initChannelId();
        assertEquals("meta-1", channels.getSavedChannel());

        // Emptying the saved value makes the next init read the signing block.
        SdkPreference.set(ChannelIdProvider.CHANNEL_PREF_KEY, "");
        channels.initChannelId();
        assertEquals("block-1", channels.getSavedChannel());

        SdkPreference.set(ChannelIdProvider.CHANNEL_PREF_KEY, "");
        // A new APK without a block, holding only the entry assets/m4399_abc/; the channel read
        // from it is abc.
        apk("assets/m4399_abc/");
        // The entry scan runs as a task that starts once, so the flag is reset and the result is
        // polled.
        ChannelIdProvider.channelTaskStarted = false;
        channels.initChannelId();
        TestBackend.idleUntil(() -> "abc".equals(channels.getSavedChannel()));
        // The device identifier reports the saved channel.
        assertEquals("abc", new DeviceProvider().getDeviceIdentifier());
    }

    @Test
    public void distributionIdsFollowTheEnabledBlocks() throws Exception {
        Map<Integer, String> pairs = new LinkedHashMap<>();
        pairs.put(0x99666666, "{'hume_channel_id':'tt-9'}".replace('\'', '"'));
        pairs.put(0x881155FF, "tx-3");
        pairs.put(0x71123456, "{'other':'1'}".replace('\'', '"'));
        pairs.put(0x71123457, "{'kwaiChannel':'ks-2'}".replace('\'', '"'));
        // This value is a quoted Base64 JSON followed by '#'; bd_vid inside it is reported as
        // bdvid, and its other keys are not kept.
        pairs.put(0x710987BD, "\"" + Base64.encodeToString("{'bd_vid':'b1','x':'y'}".replace('\'', '"').getBytes(), Base64.NO_WRAP) + "#\"");
        apkWithPairs(pairs);
        // tt, ks and baidu enabled: apkChannel comes from kwaiChannel (ks-2), hume_channel_id
        // comes from its pair, and bdvid from the Base64 pair.
        config("{'sem_config':{'tt_channel_enabled':true,'ks_channel_enabled':true,'baidu_channel_enabled':true}}");
        DistIdProvider dist = new DistIdProvider();
        dist.initDistIds();
        assertEquals("ks-2", dist.getApkChannel());
        assertEquals("ks-2", dist.getDistIds().get("apkChannel"));
        assertEquals("tt-9", dist.getDistIds().get("hume_channel_id"));
        assertEquals("b1", dist.getDistIds().get("bdvid"));
        assertFalse(dist.getDistIds().containsKey("bd_vid"));

        // tt and tx enabled, ks and baidu not: apkChannel becomes the plain value tx-3, and
        // nothing from the Base64 pair is read.
        config("{'sem_config':{'tt_channel_enabled':true,'tx_channel_enabled':true}}");
        dist = new DistIdProvider();
        dist.initDistIds();
        assertEquals("tx-3", dist.getApkChannel());
        assertFalse(dist.getDistIds().containsKey("x"));
    }

    @Test
    public void configSwitchesAndroidIdAndCloudDevices() throws Exception {
        // Points sourceDir at a plain zip, so the device provider reads a real file.
        apk();
        DeviceProvider device = new DeviceProvider();
        config("{'sem_config':{'android_id_enabled':false},'cloud':{'models':['NoSuchModel']}}");
        // With android_id_enabled false, the Android id is an empty string.
        assertEquals("", device.getAndroidId());
        device.checkCloudModel(OperateProvider.getInstance().getConfig().cloud);
        // NoSuchModel does not match this device, so it is not a cloud device, and the client
        // parameter and DEVICE_MODEL are both left out.
        assertFalse(device.isCloudDevice());
        assertFalse(device.buildDeviceParams().containsKey("client"));
        assertFalse(new JSONObject(device.getLoginUid()).has("DEVICE_MODEL"));

        // Listing this device's own model makes it a cloud device.
        config("{'sem_config':{},'cloud':{'models':['" + Device.Model + "']},'client_info':{'c':'x y'}}");
        device.checkCloudModel(OperateProvider.getInstance().getConfig().cloud);
        assertTrue(device.isCloudDevice());
        // client_info is sent form-encoded as JSON: {"c":"x y"} gives %7B%22c%22%3A%22x+y%22%7D,
        // with the space as +.
        assertEquals("%7B%22c%22%3A%22x+y%22%7D", device.buildDeviceParams().get("client"));
        assertEquals(Device.Model, new JSONObject(device.getLoginUid()).getString("DEVICE_MODEL"));
    }
}
