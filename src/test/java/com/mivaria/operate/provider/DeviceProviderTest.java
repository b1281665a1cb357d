package com.mivaria.operate.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.mivaria.operate.TestBackend;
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

import java.io.File;
import java.io.FileOutputStream;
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

    private static void config(String json) throws Exception {
        ConfigModel model = new ConfigModel();
        model.parse(new JSONObject(json.replace('\'', '"')));
        OperateProvider.getInstance().getConfigProvider().config = model;
    }

    @Test
    public void channelComesFromMetaDataElseSignBlockElseApkEntries() throws Exception {
        ChannelIdProvider channels = new ChannelIdProvider();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(ChannelIdProvider.CHANNEL_ID_META_KEY, "meta-1");
        BlockWriter.write(apk(), "block-1");
        channels.initChannelId();
        assertEquals("meta-1", channels.getSavedChannel());

        // a saved channel is kept
        metaData.remove(ChannelIdProvider.CHANNEL_ID_META_KEY);
        channels.initChannelId();
        assertEquals("meta-1", channels.getSavedChannel());

        SdkPreference.set(ChannelIdProvider.CHANNEL_PREF_KEY, "");
        channels.initChannelId();
        assertEquals("block-1", channels.getSavedChannel());

        SdkPreference.set(ChannelIdProvider.CHANNEL_PREF_KEY, "");
        apk("assets/m4399_abc/");
        ChannelIdProvider.channelTaskStarted = false;
        channels.initChannelId();
        TestBackend.idleUntil(() -> "abc".equals(channels.getSavedChannel()));
        assertEquals("abc", new DeviceProvider().getDeviceIdentifier());
    }

    @Test
    public void configSwitchesAndroidIdAndCloudDevices() throws Exception {
        apk();
        DeviceProvider device = new DeviceProvider();
        config("{'sem_config':{'android_id_enabled':false},'cloud':{'models':['NoSuchModel']}}");
        assertEquals("", device.getAndroidId());
        device.checkCloudModel(OperateProvider.getInstance().getConfig().cloud);
        assertFalse(device.isCloudDevice());
        assertFalse(device.buildDeviceParams().containsKey("client"));
        assertFalse(new JSONObject(device.getLoginUid()).has("DEVICE_MODEL"));

        config("{'sem_config':{},'cloud':{'models':['" + Device.Model + "']},'client_info':{'c':'x y'}}");
        device.checkCloudModel(OperateProvider.getInstance().getConfig().cloud);
        assertTrue(device.isCloudDevice());
        assertEquals("%7B%22c%22%3A%22x+y%22%7D", device.buildDeviceParams().get("client"));
        assertEquals(Device.Model, new JSONObject(device.getLoginUid()).getString("DEVICE_MODEL"));
    }
}
