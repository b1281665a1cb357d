/*
 * Drives the impl module through Robolectric against the test backend. setUp marks the device
 * arm64, inits the SDK and logs in with a saved uid and token, then waits until the callback list
 * holds both answers. Each test then polls the backend's recorded request forms and the shown
 * dialogs, advancing the main looper's clock so that timed popups appear. Together they cover the
 * popup queue across logout and an account switch, the game-tool speed bridge and its persisted
 * value, the vending download that stamps a channel block into the APK, a failing signing-block
 * write, and where an app action without a package is routed. State shared across steps lives in
 * the backend's lastForms map and in SdkPreference, and tearDown's logout ends each session.
 */
package com.mivaria.operate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.m.channel.reader.ChannelReader;
import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.dll.DLL;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.dll.DLLProvider;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.writer.ApkSigningBlock;
import com.mivaria.operate.impl.support.writer.ApkSigningPayload;
import com.mivaria.operate.impl.support.writer.BlockWriter;
import com.mivaria.operate.impl.vending.download.VendingAppDownload;
import com.mivaria.operate.server.LoginRoutes;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The impl module from the game's init and login against the stand-in backend: its load, the
 * game-tool bridge's speed and state, the popup queue, and the vending app download that stamps
 * the platform code into the APK.
 */
@RunWith(RobolectricTestRunner.class)
public class ImplTest {
    private StandInBackend backend;
    private Activity game;
    /**
     * Resource id names of the views that mark the welfare popup (its title) and the recall banner
     * (its money label); shown() resolves them through Res.id.
     */
    private static final String WELFARE_TITLE = "thee_ope_id_tv_dialog_title";
    private static final String BANNER_MONEY = "thee_ope_recall_floater_banner_tv_money_again";

    @Before
    public void setUp() throws Exception {
        // The returned backend records, per request name, the last form it received; tests read,
        // wait on and remove those entries to learn which requests were sent.
        backend = TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // the device: an arm64 phone (the speed hook refuses x86)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.primaryCpuAbi = "arm64-v8a";
        // setup() takes the activity through its whole lifecycle, so dialogs shown on it get a
        // window and report isShowing.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> told = new ArrayList<>();
        // The init callback adds its message, so the first entry in told is init's answer and the
        // second is login's.
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(), (ok, code, msg) -> told.add(msg));
        TestBackend.idleUntil(() -> !told.isEmpty());
        // Dropping the popup request recorded during init means a later wait on this key only
        // succeeds once a request made after login arrives.
        backend.lastForms.remove("ad-layerPopup");
        SdkPreference.set("login_uid", "10001");
        // A token the backend itself issued for uid 10001, so login resumes the saved session
        // without any login UI.
        SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
        TheeOperate.login(game, (ok, code, msg) -> told.add(ok + ":" + code));
        // Waiting for size 2 lets the login answer arrive; "true:0" is ok=true with code 0.
        TestBackend.idleUntil(() -> told.size() == 2);
        assertEquals("true:0", told.get(1));
    }

    @After
    public void tearDown() {
        // Logging out after each test keeps the next setUp's login from finding a live session.
        ApiAccount.logout();
    }

    @Test
    public void builtinImplIsLoadedAtInitStartedAtLoginAndDroppedAtLogout() throws Exception {
        DLLHelper helper = OperateProvider.getInstance().getDLLHelper();
        // Builtin strategy, init status 0 and a DLLProvider instance all describe an impl loaded
        // from within the SDK during init.
        assertEquals("Builtin", DLL.getLoadStrategy());
        assertEquals(0, DLLHelper.getInitStatus(helper));
        assertTrue(DLLImplApk.singleton().getProvider() instanceof DLLProvider);
        // The impl status only becomes 0 once login has started it, so it is polled instead of
        // asserted straight away.
        TestBackend.idleUntil(() -> DLLHelper.getImplStatus(helper) == 0);
        TestBackend.idleUntil(() -> backend.lastForms.containsKey("ad-layerPopup"));
        // Popups wait their seconds before showing, so the virtual clock has to advance; idling
        // alone does not bring them up.
        advanceUntil(() -> shown(WELFARE_TITLE, "新人福利") != null);
        // Logging out while the welfare popup is still up must drop the rest of the queue, and the
        // dismissal and five idle seconds below check that nothing follows.
        TheeOperate.logout();
        // the queue was dropped: once the first popup closes, the recall banner does not come
        shown(WELFARE_TITLE, "新人福利").dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shown(BANNER_MONEY, null));
    }

    @Test
    public void anAccountSwitchReplacesThePopupQueue() throws Exception {
        TestBackend.idleUntil(() -> backend.lastForms.containsKey("ad-layerPopup"));
        advanceUntil(() -> shown(WELFARE_TITLE, "新人福利") != null);
        Dialog welfare = shown(WELFARE_TITLE, "新人福利");
        // Cleared so that the wait below only sees the popup request triggered by the switch.
        backend.lastForms.remove("ad-layerPopup");
        ApiAccount.switchRole(new UserInfoEntity("a10001b", "t_a10001b"));
        // The switch closes the old account's popup at once, without any clock advance.
        assertFalse(welfare.isShowing());
        TestBackend.idleUntil(() -> backend.lastForms.containsKey("ad-layerPopup"));
        // The new queue is requested with fixed_type dual_open, which asks for the notice shown
        // only to a switched account.
        assertEquals("dual_open", backend.lastForms.get("ad-layerPopup").get("fixed_type"));
    }

    @Test
    public void speedSetThroughTheGameToolBridgeIsReadBackAndShownAsState() throws Exception {
        DLLHelper helper = OperateProvider.getInstance().getDLLHelper();
        TestBackend.idleUntil(() -> DLLHelper.getImplStatus(helper) == 0);
        // The bridge takes a JSON string whose name field picks the call, plus its arguments, and
        // answers with a JSON string carrying a status.
        IOperateNative bridge = helper.newImplNative(new AlWebView(game));
        assertEquals("gameToolNativeApi", bridge.name());
        assertEquals(0, new JSONObject(bridge.invoke("{\"name\":\"getGameToolStatus\"}")).getInt("status"));
        // Before any setSpeed the SDK side reports the speedup as off.
        assertFalse(((JSONObject) helper.invokeApi(new IOperate.Args("getSpeedupState"))).getBoolean("speedup_enabled"));

        // Setting 2.5 must succeed (status 0), read back exactly (delta 0), switch speedup_enabled
        // on and be saved as the string "2.5".
        JSONObject set = new JSONObject(bridge.invoke("{\"name\":\"setSpeed\",\"speed\":2.5}"));
        assertEquals(0, set.getInt("status"));
        assertEquals(2.5, new JSONObject(bridge.invoke("{\"name\":\"getSpeed\"}")).getDouble("speed"), 0);
        assertTrue(((JSONObject) helper.invokeApi(new IOperate.Args("getSpeedupState"))).getBoolean("speedup_enabled"));
        assertEquals("2.5", SdkPreference.get(GameTool.KEY_SPEED, ""));

        // Speed 1 counts as normal speed, so the state goes back to not enabled.
        bridge.invoke("{\"name\":\"setSpeed\",\"speed\":1}");
        assertFalse(((JSONObject) helper.invokeApi(new IOperate.Args("getSpeedupState"))).getBoolean("speedup_enabled"));
    }

    @Test
    public void keptSpeedShowsTheBadgeOnTheBallAfterTheNextLogin() throws Exception {
        DLLHelper helper = OperateProvider.getInstance().getDLLHelper();
        TestBackend.idleUntil(() -> DLLHelper.getImplStatus(helper) == 0);
        // Speed 2 is persisted before logout, so the next login finds it kept.
        helper.newImplNative(new AlWebView(game)).invoke("{\"name\":\"setSpeed\",\"speed\":2}");
        TheeOperate.logout();
        // the player comes back (the saved token, as in setUp)
        SdkPreference.set("login_uid", "10001");
        SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
        List<String> told = new ArrayList<>();
        TheeOperate.login(game, (ok, code, msg) -> told.add(ok + ":" + code));
        TestBackend.idleUntil(() -> !told.isEmpty());
        FabController fab = OperateProvider.getInstance().getFabController();
        // Both are polled because the ball's proxy can exist before its badge image has loaded.
        TestBackend.idleUntil(() -> fab.ballProxy != null && TestBackend.ballBitmap(fab) != null);
        // the stand-in's badge, launch/img/ad-101.png
        assertEquals(600, TestBackend.ballBitmap(fab).getWidth());
        // Puts the speed back to 1, which getSpeedupState reports as not enabled.
        helper.newImplNative(new AlWebView(game)).invoke("{\"name\":\"setSpeed\",\"speed\":1}");
    }

    @Test
    public void popupsAreShownOneAfterAnotherSkippingUnknownOnesAndTheBannerClosesItself() throws Exception {
        // the banner's progress animation runs with the clock, not ahead of it
        ShadowChoreographer.setPaused(true);
        TestBackend.idleUntil(() -> backend.lastForms.containsKey("ad-layerPopup"));
        // the list: a multi-app notice (only for a switched account), an unknown id, welfare, recall
        advanceUntil(() -> shown(WELFARE_TITLE, "新人福利") != null);
        Dialog welfare = shown(WELFARE_TITLE, "新人福利");
        // Only one popup shows at a time: the banner waits while welfare is up.
        assertNull(shown(BANNER_MONEY, null));
        // The positive button claims the gift, and the toast confirms it.
        welfare.findViewById(Res.id("thee_ope_id_tv_positive")).performClick();
        assertEquals("礼包已发放", ShadowToast.getTextOfLatestToast());

        advanceUntil(() -> shown(BANNER_MONEY, null) != null);
        Dialog banner = shown(BANNER_MONEY, null);
        assertEquals("30元", ((TextView) banner.findViewById(Res.id(BANNER_MONEY))).getText().toString());
        // 180000 s left: two days and some hours, shown as three days
        assertEquals("剩余3天", ((TextView) banner.findViewById(Res.id("thee_ope_recall_floater_banner_tv_countdown"))).getText().toString());
        // the banner closes itself five seconds after it came up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // At four seconds the banner is still up; one more second reaches five and it closes.
        assertTrue(banner.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(banner.isShowing());
    }

    /** Lets the clock run (the popups wait their seconds) until the condition holds. */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 40 steps of 500 ms, about 20 s of virtual time; the short real sleep gives
        // background threads such as network calls time to deliver before the next check.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // Fails the test when the condition never held within the 40 steps.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The popup (among all shown, the launch's own too) whose view of that id shows the text, or
     * any text when null.
     */
    private static Dialog shown(String id, String text) {
        // Takes the first dialog in Robolectric's shown list whose view of that id matches;
        // isShowing is not checked here, so callers check it separately when it matters.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(Res.id(id));
            if (view != null && (text == null || text.equals(view.getText().toString()))) {
                return dialog;
            }
        }
        // Null when no dialog has a matching view.
        return null;
    }

    @Test
    public void downloadStampsThePlatformCodeThatTheChannelReaderReads() throws Exception {
        String url = ImplOpeProvider.getInstance().config().vending.appDownload.downloadUrl;
        // The configured download URL points at the test backend, so the download below is served
        // locally.
        assertTrue(url, url.startsWith(backend.baseUrl()));
        File apk = new File(WebkitDownloader.getProjection(url).filepath());
        // Deleting any earlier file means the exists check below can only pass on this run's
        // download.
        apk.delete();

        new VendingAppDownload().startDownload(game, false);
        Dialog prompt = ShadowDialog.getLatestDialog();
        TextView download = prompt.findViewById(Res.id("thee_ope_id_tv_positive"));
        // The prompt's positive button must read 立即下载, and clicking it starts the download.
        assertEquals("立即下载", download.getText().toString());
        download.performClick();

        Dialog progress = ShadowDialog.getLatestDialog();
        TextView action = progress.findViewById(Res.id("thee_ope_impl_id_tv_positive"));
        String install = Res.getString(Res.string("thee_ope_impl_vending_app_download_install"));
        // The progress dialog's button turns to the install text when the download is done, which
        // is the signal that the file is complete.
        TestBackend.idleUntil(() -> install.equals(action.getText().toString()));
        assertTrue(apk.exists());
        // ChannelReader looks up the payload under BlockWriter.CHANNEL_BLOCK_ID; a non-empty code
        // there proves the download stamped the platform code into the APK.
        String code = new ChannelReader(apk, BlockWriter.CHANNEL_BLOCK_ID).read().getChannel();
        assertFalse(code == null || code.isEmpty());
    }

    @Test(expected = IllegalStateException.class)
    public void aSigningBlockWriteThatFailsMidwayIsNotTakenAsWritten() {
        ApkSigningBlock block = new ApkSigningBlock();
        // A 10-byte payload makes the block longer than 20 bytes, so the write has to reach the
        // failing byte.
        block.addPayload(new ApkSigningPayload(BlockWriter.CHANNEL_BLOCK_ID, new byte[10]));
        // the disk is full after 20 bytes
        block.writeTo(new DataOutputStream(new OutputStream() {
            // Counts the bytes taken: the first 20 succeed, and the 21st throws IOException.
            private int written;

            @Override
            public void write(int b) throws IOException {
                // writeTo must surface the IOException as an IllegalStateException, as the
                // expected exception on this test requires, instead of returning as though the
                // block had been written.
                if (++written > 20) throw new IOException("no space left");
            }
        }));
    }

    @Test
    public void aProtocolAppActionWithNoPackageGoesToTheVendingApp() throws Exception {
        ComponentName route = new ComponentName("com.ssbq.vending", "com.ssbq.vending.RouteActivity");
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        // Registering the activity and its ROUTE/DEFAULT filter lets the package manager resolve
        // the implicit intent to the vending package.
        pm.addActivityIfNotPresent(route);
        IntentFilter filter = new IntentFilter("com.ssbq.vending.action.ROUTE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(route, filter);
        // An empty Intent, the action given only in the JSON and type "app": the action has no
        // package of its own to go to.
        com.mivaria.operate.impl.vending.action.OperateActionImpl.launchIntent(game, new Intent(),
                new JSONObject().put("action", "com.ssbq.vending.action.ROUTE"), "app");
        // The started intent is pinned to the vending package that handles the action.
        assertEquals("com.ssbq.vending", shadowOf(game).getNextStartedActivity().getPackage());
    }
}
