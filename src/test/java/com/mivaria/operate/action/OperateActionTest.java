/*
 * Exercises how protocol actions parsed from JSON are run by OperateActionImpl.launchWithModel,
 * and how VendingAppAction builds the route intent for the vending app, including the
 * offer-and-download path when that app is absent. Each test starts the backend, brings up a game
 * activity and stores a logged-in user, so intents carry that user unless a test clears it.
 * Installation is simulated through Robolectric's package manager shadow. Started intents are read
 * back from activity shadows, and asynchronous work is pumped with TestBackend.idleUntil until a
 * condition holds. The last tests pin down how the vending package is chosen and how version names
 * compare.
 */
package com.mivaria.operate.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.ActionRoutes;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Protocol actions, the vending app opened at a route, and its offer and download from the
 * stand-in backend, and which installed vending app the intents go to. The vending app is another program: the tests register it as installed.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateActionTest {
    /**
     * Kept so the download test can build the expected APK address from the backend's base URL.
     */
    private StandInBackend backend;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The backend is started before the game is initialised, the same order TheeOperateTest
        // uses before calling init.
        backend = TestBackend.start();
        game = TestBackend.initGame();
        LoginEntity login = new LoginEntity();
        // The uid and nick parsed here are what the route tests later find as user_info.uid and
        // the user_nick extra.
        login.parse(new JSONObject("{\"uid\":\"u-7\",\"token\":\"t-7\",\"user\":{\"nick\":\"玩家\"}}"));
        // Stored on the shared provider, so every launch in a test sees this user until a test
        // calls clear().
        OperateProvider.getInstance().getUserProvider().setLoginEntity(login);
        // Both flags are static and survive between tests, so they are reset here; the fallback
        // and download tests then assert that they flip to true.
        OperateActionImpl.fallbackActive = false;
        PlatformHelper.foundVendingApp = false;
    }

    /** The vending app's part: a package that answers the route action. */
    private static void installVendingApp(String pkg, String versionName) throws Exception {
        // The PackageInfo makes the package count as installed, and its versionName is what the
        // box action compares against min_version_name.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName route = new ComponentName(pkg, pkg + ".RouteActivity");
        // An activity must be registered before an intent filter can be attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(route);
        // Android only resolves an implicit startActivity intent to a filter that lists
        // CATEGORY_DEFAULT, so without this category the route intent would find no target.
        IntentFilter filter = new IntentFilter(VendingAppAction.ACTION_ROUTE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(route, filter);
    }

    private static OperateActionImpl.ProtocolSupportModel model(String json) throws Exception {
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.parse(new JSONObject(json));
        return model;
    }

    /**
     * Returns the newest dialog only while it is showing, so a dismissed dialog reads as null.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Looks a view up by its resource name through Res.id; a name with no matching view gives a
     * null view, and the getText call then throws.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    @Test
    public void protocolActionsRunAndAnAppThatIsMissingRunsItsFallback() throws Exception {
        // The outer_link action returns 33 and starts an ACTION_VIEW intent whose data is the
        // given url.
        assertEquals(33, OperateActionImpl.launchWithModel(game, model(
                "{\"action_type\":\"outer_link\",\"action_args\":{\"url\":\"https://page.example/a\"}}")));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://page.example/a"), view.getData());

        OperateActionImpl.launchWithModel(game, model(
                "{\"action_type\":\"popup\",\"action_args\":{\"title\":\"活动\",\"prompt\":\"<b>说明</b>\",\"positive_text\":\"知道了\"}}"));
        assertEquals("活动", text(shownDialog(), "thee_ope_id_tv_dialog_title"));
        // Tapping the positive button must dismiss the popup, which the next line checks through
        // shownDialog returning null.
        shownDialog().findViewById(Res.id("thee_ope_id_tv_positive")).performClick();
        assertEquals(null, shownDialog());

        // No vending app is installed in this test, so the app action cannot start and its toast
        // fallback runs instead.
        OperateActionImpl.launchWithModel(game, model("{\"key\":\"k1\",\"action_type\":\"app\","
                + "\"action_args\":{\"action\":\"com.ssbq.vending.action.ROUTE\",\"package\":\"com.ssbq.vending\",\"extra\":{\"data\":{}}},"
                + "\"fallback_type\":\"toast\",\"fallback_args\":{\"prompt\":\"请先安装游戏盒\"}}"));
        // The fallback appears on a later pass of the main looper, so the test idles until the
        // toast text matches rather than checking at once.
        TestBackend.idleUntil(() -> "请先安装游戏盒".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(OperateActionImpl.fallbackActive);
    }

    @Test
    public void vendingAppOpensAtItsRouteWithTheUserAndTheTrace() throws Exception {
        installVendingApp("com.ssbq.vending", "1.3.0.0");
        // setPathWithArgs appends the argument to the route path as "?name=" plus the URI-encoded
        // value, which becomes the intent_external_trace extra checked below.
        new VendingAppAction()
                .setPathWithArgs(Res.string("thee_ope_vending_app_from_exit_pop_btn"), "name", "更多游戏")
                .setHomeIntent()
                .launchOnUiThread(game);
        // launchOnUiThread posts the launch, so nothing has started until the looper runs.
        TestBackend.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent route = shadowOf(game).getNextStartedActivity();
        assertEquals(VendingAppAction.ACTION_ROUTE, route.getAction());
        // The data extra is a JSON string: router comes from setHomeIntent, sdk_back_info carries
        // the game's package and user_info carries the stored login.
        JSONObject data = new JSONObject(route.getStringExtra("data"));
        assertEquals("home", data.getString("router"));
        assertEquals(game.getPackageName(), data.getJSONObject("sdk_back_info").getString("pkg"));
        assertEquals("u-7", data.getJSONObject("user_info").getString("uid"));
        assertEquals(Res.getString(Res.string("thee_ope_vending_app_from_exit_pop_btn")) + "?name=" + Uri.encode("更多游戏"),
                route.getStringExtra("intent_external_trace"));
        assertEquals("玩家", route.getStringExtra("user_nick"));
        // The intent is made explicit with the installed vending package, so it cannot resolve to
        // another app that answers the same action.
        assertEquals("com.ssbq.vending", route.getPackage());

        // a protocol's app action that names no package goes to the vending app too
        OperateActionImpl.launchWithModel(game, model("{\"action_type\":\"app\",\"action_args\":{\"action\":\"com.ssbq.vending.action.ROUTE\"},"
                + "\"fallback_type\":\"toast\",\"fallback_args\":{\"prompt\":\"请先安装游戏盒\"}}"));
        // The package is filled in from the installed vending app even though the action arguments
        // named none.
        TestBackend.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("com.ssbq.vending", shadowOf(game).getNextStartedActivity().getPackage());
    }

    @Test
    public void aLoggedOutPlayerStillOpensTheVendingApp() throws Exception {
        // With the user cleared the route intent still starts; it just carries no uid extra.
        OperateProvider.getInstance().getUserProvider().clear();
        installVendingApp("com.ssbq.vending", "1.3.0.0");
        // the quit popup's button
        new VendingAppAction().setPathRes(Res.string("thee_ope_vending_app_from_exit_pop_btn")).setHomeIntent().launch(game);
        TestBackend.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertNull(shadowOf(game).getNextStartedActivity().getStringExtra("uid"));
        // a protocol's app action
        OperateActionImpl.launchWithModel(game, model("{\"action_type\":\"app\",\"action_args\":{\"action\":\"com.ssbq.vending.action.ROUTE\","
                + "\"package\":\"com.ssbq.vending\"},\"fallback_type\":\"toast\",\"fallback_args\":{\"prompt\":\"请先安装游戏盒\"}}"));
        TestBackend.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("com.ssbq.vending", shadowOf(game).getNextStartedActivity().getPackage());
    }

    @Test
    public void innerLinkSdkOpensTheUserCentreAtItsOwnUrlEachTime() throws Exception {
        OperateActionImpl.ProtocolSupportModel link = model("{\"action_type\":\"inner_link_sdk\","
                + "\"action_args\":{\"url\":\"https://page.example/uc\",\"wrapUrl\":\"https://page.example/wrap\"}}");
        // Two passes show each launch opens the dialog at url, never at wrapUrl;
        // getNextStartedActivity removes the intent it returns, so the second assertNotNull proves
        // a fresh activity start.
        for (int i = 0; i < 2; i++) {
            OperateActionImpl.launchWithModel(game, link);
            // A fixed 200 ms idle is enough here for the dialog to be created and an activity
            // started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals("https://page.example/uc", ((UserCenterDialog) ShadowDialog.getLatestDialog()).webView.getEntryUrl());
            assertNotNull(shadowOf(game).getNextStartedActivity());
        }
    }

    @Test
    public void boxActionChecksTheVendingAppVersion() throws Exception {
        installVendingApp("com.ssbq.vending", "1.2.4.0");
        String action = "{\"action_type\":\"box\",\"action_args\":{\"action\":\"com.ssbq.vending.action.ROUTE\","
                + "\"package\":\"com.ssbq.vending\",\"min_version_name\":\"%s\"},"
                + "\"fallback_type\":\"toast\",\"fallback_args\":{\"prompt\":\"请更新游戏盒\"}}";
        OperateActionImpl.launchWithModel(game, model(String.format(action, "1.2.10")));
        TestBackend.idleUntil(() -> "请更新游戏盒".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(game).getNextStartedActivity());

        OperateActionImpl.launchWithModel(game, model(String.format(action, "1.2.4")));
        TestBackend.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(31, OperateActionImpl.resultCode);
        assertEquals("com.ssbq.vending", shadowOf(game).getNextStartedActivity().getPackage());
    }

    @Test
    public void withoutTheVendingAppItsOfferDownloadsFromTheBackendAndInstalls() throws Exception {
        // Nothing is installed, so instead of a route intent the offer dialog appears.
        new VendingAppAction().setPathRes(Res.string("thee_ope_vending_app_from_exit_pop_banner"))
                .setHomeIntent().launchOnUiThread(game);
        TestBackend.idleUntil(() -> shownDialog() != null);
        Dialog offer = shownDialog();
        assertEquals("下载游戏盒", text(offer, "thee_ope_id_tv_dialog_title"));
        // Accepting the offer replaces it with a VADStatueDialog that shows download progress.
        offer.findViewById(Res.id("thee_ope_id_tv_positive")).performClick();

        Dialog status = shownDialog();
        assertTrue(status instanceof VADStatueDialog);
        String install = Res.getString(Res.string("thee_ope_vending_app_download_install"));
        // The positive button's text turning into the install label is the sign that the download
        // from the backend has finished.
        TestBackend.idleUntil(() -> install.equals(text(status, "thee_ope_id_tv_positive")));
        VendingAppDownloadModel downloaded = VendingAppDownload.getModel();
        assertEquals(backend.baseUrl() + ActionRoutes.APK_PATH, downloaded.downloadUrl);
        // The status dialog's projection holds where the APK was written; a non-empty file shows
        // the backend's bytes were saved.
        File apk = new File(((VADStatueDialog) status).projection.filepath());
        assertTrue(apk.length() > 0);
        // The installer is started from the application context, not the game activity, so it is
        // read from the application's shadow.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith(apk.getName()));

        // the installer's end: the vending app is there
        installVendingApp("com.ssbq.vending", "1.3.0.0");
        // Registering the package and then broadcasting ACTION_PACKAGE_ADDED plays the installer's
        // result; the SDK's receiver must then set foundVendingApp.
        AlContext.appContext().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.ssbq.vending")));
        TestBackend.idleUntil(() -> PlatformHelper.foundVendingApp);
    }

    @Test
    public void vendingPackageRules() throws Exception {
        // With no package installed the check fails even when called with true.
        assertEquals(false, PlatformHelper.isVendingAppInstalled(true));
        installVendingApp("com.ssbq.vending.lite", "1.0.0.0");
        // A package under the .lite name also counts as installed.
        assertEquals(true, PlatformHelper.isVendingAppInstalled(false));
        // a single vending app is named only when it is the one that ran the game
        assertEquals("", PlatformHelper.getVendingPackage());
        OperateProvider.getInstance().getRunParams().put(PlatformHelper.HOST_PACKAGE_KEY, "com.ssbq.vending.lite");
        // Once the run parameters name it as host, the .lite package is returned.
        assertEquals("com.ssbq.vending.lite", PlatformHelper.getVendingPackage());
        installVendingApp("com.ssbq.vending", "1.3.0.0");
        // The host package still wins after the main vending package is installed as well.
        assertEquals("com.ssbq.vending.lite", PlatformHelper.getVendingPackage());
        OperateProvider.getInstance().getRunParams().remove(PlatformHelper.HOST_PACKAGE_KEY);
        // Without a host entry the main vending package is chosen over .lite.
        assertEquals("com.ssbq.vending", PlatformHelper.getVendingPackage());
    }

    @Test
    public void versionsCompareByNumberAndTrailingZerosDoNotCount() {
        // Each dot-separated part is compared as a number, so "1.2.10" beats "1.2.9" (10 > 9).
        assertEquals(1, OperateActionImpl.compareVersion("1.2.10", "1.2.9"));
        assertEquals(0, OperateActionImpl.compareVersion("1.2", "1.2.0"));
        assertEquals(1, OperateActionImpl.compareVersion("1.2.0.1", "1.2"));
        assertEquals(-1, OperateActionImpl.compareVersion("1.2", "1.2.0.1"));
        // An empty string compares below "1.0".
        assertEquals(1, OperateActionImpl.compareVersion("1.0", ""));
        // a suffix after a part's number does not count
        assertEquals(1, OperateActionImpl.compareVersion("1.2.10-beta", "1.2.9"));
        assertEquals(0, OperateActionImpl.compareVersion("1.2.4", "1.2.4.0-rc"));
        // The copy of compareVersion in the impl.vending.action package is held to the same suffix
        // rules.
        assertEquals(1, com.mivaria.operate.impl.vending.action.OperateActionImpl.compareVersion("1.2.10-beta", "1.2.9"));
        assertEquals(-1, com.mivaria.operate.impl.vending.action.OperateActionImpl.compareVersion("1.2.4", "1.2.5-rc"));
    }
}
