/*
 * Exercises the launch ad after login, the coupon popup that follows or replaces it, and the quit
 * popup, against the test backend. setUp starts the backend, creates LaunchRoutes and resets the
 * static fields of Startup and QuitGame, which would otherwise carry lists and flags from one test
 * into the next. init() waits for a successful init and the startupAd request, and login() fakes a
 * finished login by storing a parsed LoginEntity and dispatching AlResult.OK, so no login screen
 * is involved. Tests then poll shownDialog() while the looper runs the popups' delays.
 */
package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.LaunchRoutes;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Launch ads after login, the coupon popup when no ads remain, and the quit popup, from the
 * game's calls against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StandInBackend backend;
    private Activity game;
    /**
     * Collects callback answers as "init:<ok>" and "quit:<answer>" strings for the tests to
     * search.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        new LaunchRoutes();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Static state survives between tests in the same JVM; without this reset, an earlier ads
        // list, the token mode or a dialogShowing or quitting flag would change what shows next.
        Startup.startupList = new ArrayList<>();
        Startup.tokenMode = false;
        Startup.dialogShowing = false;
        QuitGame.cachedModel = null;
        QuitGame.iconPath = null;
        QuitGame.quitting = false;
    }

    private void init() throws Exception {
        TheeOptions options = new TheeOptions.Builder(game).setGameId("g-1").build();
        TheeOperate.init(game, options, (ok, code, msg) -> results.add("init:" + ok));
        // Both are needed: the init answer alone arrives before the ads list has been requested.
        TestBackend.idleUntil(() -> results.contains("init:true") && backend.lastForms.containsKey("startupAd"));
    }

    /** The login part: a login answer kept and told to the observers, as a finished login does. */
    private static void login(String token) throws Exception {
        LoginEntity entity = new LoginEntity();
        // For token coupon-1 this gives token t-coupon-1, uid u-coupon-1 and an account token
        // coupon-1; the coupon test expects that last, bare token in the backend's request.
        entity.parse(new JSONObject().put("token", "t-" + token).put("uid", "u-" + token)
                .put("account", new JSONObject().put("account", "a-" + token).put("token", token)));
        OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
        // Observers receive OK as they would from a real login, which is what triggers the launch
        // ad or coupon flow.
        Login.getInstance().dispatchResult(AlResult.OK);
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is already closed, so the polls
        // wait for a dialog that is actually up.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, String id) {
        // Assumes the view exists and is a TextView; otherwise it throws.
        return ((TextView) dialog.findViewById(Res.id(id))).getText().toString();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) and no UP; the ad picture acts on the down, as the toast
        // in the first launch-ad test shows.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Init, the ads list and its picture fetched (the picture may be cached by an earlier test), then the login: the launch ad that shows. */
    private Dialog adAfterLogin(String token) throws Exception {
        init();
        String image = backend.baseUrl() + "launch/img/ad-101.png";
        // The ad only shows right after login once both the list and its picture are ready, so
        // both are awaited before login.
        TestBackend.idleUntil(() -> !Startup.startupList.isEmpty() && Startup.imageLoader.getBitmap(image) != null);
        login(token);
        TestBackend.idleUntil(() -> shownDialog() != null);
        return shownDialog();
    }

    @Test
    public void launchAdShowsAfterLoginRunsItsActionAndIsNotShownAgainWithinADay() throws Exception {
        Dialog ad = adAfterLogin("ad-1");
        View picture = ad.findViewById(Res.id("thee_ope_special_shaped_iv_pic"));
        // The ad's picture view is visible, meaning the fetched image was used.
        assertEquals(View.VISIBLE, picture.getVisibility());

        touch(picture);
        shadowOf(Looper.getMainLooper()).idle();
        // Touching the picture runs the ad's action, here a toast.
        assertEquals("新服活动今晚八点开启", ShadowToast.getTextOfLatestToast());

        // the next start within a day sends the shown id, and the backend leaves it out
        Startup.fetchAds(false);
        // The next fetch sends id 101 as displayed, and the backend answers with an empty list, so
        // the ad is not shown again.
        TestBackend.idleUntil(() -> "101".equals(backend.lastForms.get("startupAd").get("displayed")));
        TestBackend.idleUntil(() -> Startup.startupList.isEmpty());
    }

    @Test
    public void backOnTheLaunchAdStillLeadsToTheCouponPopup() throws Exception {
        Dialog ad = adAfterLogin("coupon-2");
        // Back closes the ad, and the coupon popup must still follow it.
        ad.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.isShowing());
        TestBackend.idleUntil(() -> shownDialog() != null && shownDialog().findViewById(Res.id("thee_ope_coupon_new_gv_list")) != null);
    }

    @Test
    public void withNoAdsTheCouponPopupShowsTheBackendsCoupons() throws Exception {
        // An empty startup_ads list leaves no launch ad, so the coupon popup comes straight after
        // login.
        LaunchRoutes.data.put("startup_ads", new JSONArray());
        init();
        login("coupon-1");
        TestBackend.idleUntil(() -> shownDialog() != null && shownDialog().findViewById(Res.id("thee_ope_coupon_new_gv_list")) != null);
        Dialog coupon = shownDialog();
        assertEquals("coupon-1", backend.lastForms.get("ad-customPopup").get("token"));
        assertEquals("新人专享", text(coupon, "thee_ope_id_tv_coupon_dialog_title_left"));
        GridView grid = coupon.findViewById(Res.id("thee_ope_coupon_new_gv_list"));
        // The backend serves two coupons, and the grid has one cell for each.
        assertEquals(2, grid.getAdapter().getCount());

        coupon.findViewById(Res.id("thee_ope_id_btn_coupon_get")).performClick();
        // Claiming closes the popup and shows the success toast.
        assertFalse(coupon.isShowing());
        assertEquals(Res.getString(Res.string("thee_ope_account_coupon_dialog_get_success")), ShadowToast.getTextOfLatestToast());

        // once per login: a second ask for the same user loads nothing again
        backend.lastForms.remove("coupon");
        com.mivaria.operate.coupon.CouponProvider.getInstance().showCoupon(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(backend.lastForms.get("coupon"));
    }

    @Test
    public void quitShowsTheBackendsPopupAndKillProcessTellsTheGameToQuit() throws Exception {
        init();
        // The quit popup's icon is fetched during init into a file, which must exist and be
        // non-empty before quit is called.
        TestBackend.idleUntil(() -> QuitGame.getIconPath() != null);
        assertTrue(new File(QuitGame.getIconPath()).length() > 0);
        TheeOperate.quit(game, quit -> results.add("quit:" + quit));
        Dialog dialog = shownDialog();
        assertEquals("真的要离开吗？", text(dialog, "thee_ope_quit_dialog_title"));
        assertEquals("退出游戏", text(dialog, "thee_ope_id_tv_negative"));

        // The negative button reads 退出游戏; the popup closes at once, but the true answer only
        // reaches the game after 600 ms of clock.
        dialog.findViewById(Res.id("thee_ope_id_tv_negative")).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(results.contains("quit:true"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(results.contains("quit:true"));
    }

    @Test
    public void eachQuitButtonValueGivesTheGameItsAnswer() throws Exception {
        // [left func, right func, button clicked, answer]
        String[][] cases = {
                {"dismiss", "dismiss", "thee_ope_id_tv_negative", "false"},
                {"dismiss", "dismiss", "thee_ope_id_tv_positive", "false"},
                {"dismiss", "kill_process", "thee_ope_id_tv_positive", "true"},
                {"dismiss", "3387APP", "thee_ope_id_tv_positive", "false"},
                {"dismiss", "more", "thee_ope_id_tv_positive", "false"},
                {"dismiss", "dismiss", "thee_ope_quit_dialog_iv_close", "false"},
        };
        // The same toast action serves both buttons; only a func that runs its enter action makes
        // the toast appear.
        JSONObject enter = new JSONObject().put("action_type", "toast")
                .put("action_args", new JSONObject().put("prompt", "去看看"));
        for (String[] c : cases) {
            QuitGame.QuitGameModel model = new QuitGame.QuitGameModel();
            model.parse(new JSONObject().put("title", "t").put("image", "")
                    .put("left_button", new JSONObject().put("name", "L").put("func", c[0]).put("enter", enter))
                    .put("right_button", new JSONObject().put("name", "R").put("func", c[1]).put("enter", enter)));
            List<Boolean> answers = new ArrayList<>();
            // Shows the dialog directly from the model, skipping the backend, so each case only
            // depends on its button funcs.
            new QuitGame().showQuitDialog(game, answers::add, model);
            Dialog dialog = shownDialog();
            dialog.findViewById(Res.id(c[2])).performClick();
            // 600 ms covers the delay before the answer is given, as in the quit test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // Each click gives exactly one answer; of these cases, only kill_process on the right
            // button answers true.
            assertEquals(String.join(",", c), 1, answers.size());
            assertEquals(String.join(",", c), Boolean.valueOf(c[3]), answers.get(0));
            assertFalse(dialog.isShowing());
            // The quitting flag is cleared after each case, so the next dialog can show.
            assertFalse(QuitGame.quitting);
        }
        // 3387APP ran its own action
        assertEquals("去看看", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGifThatCannotBeFetchedWithoutAListenerIsSkipped() throws Exception {
        // The target file under the external files dir, where the GIF would be saved.
        String path = new File(AlContext.appContext().getExternalFilesDir(null), "special_shaped/0_shaped.gif").getPath();
        backend.setDown(true);
        // With the backend down and a null listener, the failed fetch must not leave a file behind
        // or throw when it fails.
        Startup.imageLoader.downloadGif(path, backend.baseUrl() + "launch/img/ad-102.gif", 1, null);
        TestBackend.idleUntil(() -> true);
        // Gives the download thread real time to fail before the main looper is drained.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        // Brings the backend back up for later tests.
        backend.setDown(false);
    }

    @Test
    public void anAdWithoutAnEnterIsKeptWithTheOthers() throws Exception {
        Startup.StartupModel model = new Startup.StartupModel();
        model.parse(new JSONObject().put("result", new JSONArray()
                .put(new JSONObject().put("id", "1").put("image", "a.png"))
                .put(new JSONObject().put("id", "2").put("image", "b.png").put("enter", new JSONObject()))));
        // Parsing keeps the entry that lacks an enter object alongside the one that has it, so
        // both results remain.
        assertEquals(2, model.results.size());
    }
}
