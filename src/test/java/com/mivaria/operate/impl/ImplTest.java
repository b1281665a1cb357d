package com.mivaria.operate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.m.channel.reader.ChannelReader;
import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.writer.BlockWriter;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.server.LoginRoutes;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The impl module after a login against the stand-in backend: the game-tool bridge's speed and
 * the ball's state, and the vending app download that stamps the platform code into the APK.
 */
@RunWith(RobolectricTestRunner.class)
public class ImplTest {
    private StandInBackend backend;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // the device: an arm64 phone (the speed hook refuses x86)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.primaryCpuAbi = "arm64-v8a";
        game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> told = new ArrayList<>();
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(), (ok, code, msg) -> told.add(msg));
        TestBackend.idleUntil(() -> !told.isEmpty());
        SdkPreference.set("login_uid", "10001");
        SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
        TheeOperate.login(game, (ok, code, msg) -> told.add(ok + ":" + code));
        TestBackend.idleUntil(() -> told.size() == 2);
        assertEquals("true:0", told.get(1));
    }

    @After
    public void tearDown() {
        ApiAccount.logout();
    }

    @Test
    public void speedSetThroughTheBridgeIsReadBackAndShownAsState() throws Exception {
        OperateImpl impl = new OperateImpl();
        assertFalse(((JSONObject) impl.invoke(new IOperate.Args("getSpeedupState"))).getBoolean("speedup_enabled"));
        List<Object> toPage = new ArrayList<>();
        IOperateNative bridge = (IOperateNative) impl.invoke(new IOperate.Args("newImplNative").activity(game).callback(toPage::add));
        assertEquals("gameToolNativeApi", bridge.name());

        JSONObject set = new JSONObject(bridge.invoke("{\"name\":\"setSpeed\",\"speed\":2.5}"));
        assertEquals(0, set.getInt("status"));
        assertEquals(2.5, new JSONObject(bridge.invoke("{\"name\":\"getSpeed\"}")).getDouble("speed"), 0);
        assertEquals("onSpeedChanged", ((JSONObject) toPage.get(0)).getString("methodName"));
        assertTrue(((JSONObject) impl.invoke(new IOperate.Args("getSpeedupState"))).getBoolean("speedup_enabled"));
        assertEquals("2.5", SdkPreference.get(GameTool.KEY_SPEED, ""));

        bridge.invoke("{\"name\":\"setSpeed\",\"speed\":1}");
        assertFalse(((JSONObject) impl.invoke(new IOperate.Args("getSpeedupState"))).getBoolean("speedup_enabled"));
    }

    @Test
    public void downloadStampsThePlatformCodeThatTheChannelReaderReads() throws Exception {
        String url = ImplOpeProvider.getInstance().config().vending.appDownload.downloadUrl;
        assertTrue(url, url.startsWith(backend.baseUrl()));
        File apk = new File(WebkitDownloader.getProjection(url).filepath());
        apk.delete();

        new VendingAppDownload().startDownload(game, false);
        Dialog prompt = ShadowDialog.getLatestDialog();
        TextView download = prompt.findViewById(Res.id("thee_ope_id_tv_positive"));
        assertEquals("立即下载", download.getText().toString());
        download.performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        TextView action = progress.findViewById(Res.id("thee_ope_impl_id_tv_positive"));
        String install = Res.getString(Res.string("thee_ope_impl_vending_app_download_install"));
        TestBackend.idleUntil(() -> install.equals(action.getText().toString()));
        assertTrue(apk.exists());
        String code = new ChannelReader(apk, BlockWriter.CHANNEL_BLOCK_ID).read().getChannel();
        assertFalse(code == null || code.isEmpty());
    }
}
