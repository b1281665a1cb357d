/*
 * Tests the floating ball, the user centre dialog and its page bridges, the coupon panel and
 * customer service. setUp starts the backend, builds a game activity, runs TheeOperate.init with
 * game id g-1, waits for its callback and then sets a login whose account token is user-token. The
 * looper is paused, so posted work runs only inside idle, idleFor or idleUntil, and the tests
 * control when it runs. Most ball tests first dispatch a successful login, which is what makes
 * FabController show the ball. The tests read package-visible fields of views and controllers,
 * such as layoutParams, docked and userCenterDialog, to check state.
 */
package com.mivaria.operate.extension.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.widget.TextView;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.view.MotionEvent;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.StorageUtils;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.index.HtmlOrientation;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.ics.CustomerProvider;
import com.mivaria.operate.extension.ics.CustomerServiceFragment;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating ball, the user centre, its bridge, the coupon-code panel and customer service,
 * after the game's init and a login, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FabTest {
    private StandInBackend backend;
    private Activity game;
    /**
     * Kept so that a test can pause and resume the game activity.
     */
    private ActivityController<Activity> gameController;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        List<String> results = new ArrayList<>();
        // The callback records "ok:code", and the wait lets init's requests finish before the
        // login is set.
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(), (ok, code, msg) -> results.add(ok + ":" + code));
        TestBackend.idleUntil(() -> !results.isEmpty());
        LoginEntity login = new LoginEntity();
        login.parse(new JSONObject().put("token", "login-token").put("uid", "u-1")
                .put("account", new JSONObject().put("account", "acc-1").put("token", "user-token")));
        OperateProvider.getInstance().getUserProvider().setLoginEntity(login);
    }

    @Test
    public void customerServiceOpensThePageTheBackendNames() throws Exception {
        // Clears the singleton's cached model so this test starts with none and the conf request
        // is made.
        CustomerProvider.getInstance().model = null;
        CustomerProvider.getInstance().open(game);
        // open is asynchronous; peek leaves the intent in place, so getNextStartedActivity still
        // returns it.
        TestBackend.idleUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CustomerServiceFragment.class.getName(), intent.getStringExtra("AbsActivity.fragment"));
        Bundle args = intent.getBundleExtra("AbsActivity.args");
        // The URL is built from the backend's base URL and the conf route's answer, and the title
        // comes from a string resource.
        assertEquals(backend.baseUrl() + "customer-page?tab=0", args.getString("HtmlFragment.url"));
        assertEquals(Res.getString(Res.string("thee_ope_customer_title_54")), args.getString("HtmlFragment.title"));
        // The conf request names the customer function and carries the account token, not the
        // login token.
        assertEquals("customer", backend.lastForms.get("conf").get("func"));
        assertEquals("user-token", backend.lastForms.get("conf").get("token"));

        // The page shows in the SDK's activity.
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        // The fragment class named in the intent is the one OperateActivity shows first.
        assertTrue(page.getSupportFragmentManager().getFragments().get(0) instanceof CustomerServiceFragment);
    }

    @Test
    public void customerServiceFailureShowsTheNetworkErrorAndOpensNothing() throws Exception {
        CustomerProvider.getInstance().model = null;
        // With the backend down the refresh fails; the wait ends when a toast appears, and no
        // activity may have been started.
        backend.setDown(true);
        CustomerProvider.getInstance().openWithRefresh(game, true);
        TestBackend.idleUntil(() -> ShadowToast.getLatestToast() != null);
        backend.setDown(false);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    private static void touch(AssistScrollerView ball, int action, float x, float y) {
        // Events are made at time 0 and go through the view's own touch handling, so the drag,
        // snap and click logic run as for real touches.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void ballDragSnapsToTheNearerEdgeTucksAwayAndKeepsItsPlace() throws Exception {
        // The proxy is built straight from a builder on the game activity, apart from
        // FabController.
        AssistBallProxy proxy = new AssistBallProxy(AssistBall.newBuilder(game));
        proxy.init();
        AssistScrollerView ball = proxy.view;
        // Waits both for the view to be attached and for the red dot from the backend to be shown.
        TestBackend.idleUntil(() -> ball.isAttachedToWindow() && !ball.redDotHidden);
        // the backend's red dot for the logged-in user
        assertEquals("新", ball.redDotContent);
        assertEquals("user-token", backend.lastForms.get("red-dot").get("token"));
        // the user centre's entry has been seen: the dot goes
        RedDotProvider.getInstance().markRead("");
        assertTrue(ball.redDotHidden);
        int size = ball.getBallSize();
        // landscape game: the default place snaps to the left edge at the top
        assertEquals(0, ball.layoutParams.x);
        assertEquals(0, ball.layoutParams.y);

        // A drag by (200, 100) from the top-left corner ends at the right edge, and y stays 0 +
        // 100 = 100.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 210, 110);
        touch(ball, MotionEvent.ACTION_UP, 210, 110);
        // past the middle: it snaps to the right edge, keeping its height
        assertEquals(ball.screenWidth - size, ball.layoutParams.x);
        assertEquals(100, ball.layoutParams.y);
        assertFalse(ball.docked);

        // idle: half of it tucks behind the edge, dimmed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AssistScrollerProcessor.DOCK_DELAY_MS));
        assertTrue(ball.docked);
        assertEquals(size / 2, ball.offsetX);
        assertEquals(0.5f, ball.getAlpha(), 0.01f);

        // a tap brings it back and is a click
        List<String> clicks = new ArrayList<>();
        proxy.setEventListener(() -> clicks.add("click"));
        // A down and up at the same point with no move is taken as a click, which also undocks the
        // ball.
        touch(ball, MotionEvent.ACTION_DOWN, 300, 110);
        touch(ball, MotionEvent.ACTION_UP, 300, 110);
        assertEquals(1, clicks.size());
        assertFalse(ball.docked);

        // hidden and made again (another activity): the place is kept
        proxy.hide();
        // Hiding removes the view only when the posted work runs, hence the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ball.isAttachedToWindow());
        proxy.destroy();
        AssistBallProxy again = new AssistBallProxy(AssistBall.newBuilder(game));
        again.init();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ball.screenWidth - size, again.view.layoutParams.x);
        // The rebuilt ball gets back the stored place, with y allowed one pixel of rounding.
        assertEquals(100, again.view.layoutParams.y, 1);
        again.destroy();
    }

    /**
     * Looks only at direct children and returns the first WebView, or null when there is none;
     * dialog.webView is a container holding it.
     */
    private static WebView innerWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) {
                return (WebView) group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void afterLoginBallClickOpensTheUserCentreWhoseBridgeShowsTheCouponPanel() throws Exception {
        // A successful login result is what shows the ball; the wait also needs its view attached
        // before touching it.
        Login.getInstance().dispatchResult(AlResult.OK);
        FabController fab = OperateProvider.getInstance().getFabController();
        TestBackend.idleUntil(() -> fab.isBallShowing() && fab.ballProxy.view.isAttachedToWindow());
        AssistScrollerView ball = fab.ballProxy.view;

        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        UserCenterDialog dialog = fab.userCenterDialog;
        assertTrue(dialog.isShowing());
        assertFalse(fab.isBallShowing());
        // The user centre page carries three bridges: basicNativeApi, ssbq_chat and fabNativeApi.
        WebView page = innerWebView(dialog.webView);
        assertEquals(backend.baseUrl() + "user-center", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getJavascriptInterface("basicNativeApi"));
        assertNotNull(shadowOf(page).getJavascriptInterface("ssbq_chat"));
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("fabNativeApi");

        // the page opens the coupon-code panel: it closes the user centre and lists the codes
        assertEquals("{}", bridge.invoke("{\"name\":\"openCoupPop\",\"args\":{\"coupons\":"
                + "[{\"title\":\"新手礼包\",\"code\":\"GIFT-1\"},{\"title\":\"月卡\",\"code\":\"GIFT-2\"}]}}"));
        TestBackend.idleUntil(() -> !dialog.isShowing());
        // The coupon panel is added to the game's own window, and the ball comes back while it
        // shows.
        ListView list = game.getWindow().getDecorView().findViewById(Res.id("thee_ope_coupon_float_list"));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(fab.isBallShowing());
        // a tap copies its code
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        game.getWindow().getDecorView().findViewById(Res.id("thee_ope_coupon_float_close")).performClick();
    }

    @Test
    public void aLoginOnAnotherGameActivityMovesTheBallThere() throws Exception {
        Login.getInstance().dispatchResult(AlResult.OK);
        FabController fab = OperateProvider.getInstance().getFabController();
        TestBackend.idleUntil(() -> fab.isBallShowing() && fab.ballProxy.view.isAttachedToWindow());
        AssistScrollerView first = fab.ballProxy.view;

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A second login result after another activity is created moves the ball to the newest
        // one, tracked by activity hash.
        Login.getInstance().dispatchResult(AlResult.OK);
        TestBackend.idleUntil(() -> fab.ballProxy.getActivityHash() == other.hashCode() && fab.isBallShowing());
        // one ball: the first activity's is gone
        assertFalse(first.isAttachedToWindow());
    }

    @Test
    public void aBallRebuiltOnAnotherActivityAfterThePayDialogStillOpensTheUserCentre() throws Exception {
        Login.getInstance().dispatchResult(AlResult.OK);
        FabController fab = OperateProvider.getInstance().getFabController();
        TestBackend.idleUntil(() -> fab.isBallShowing() && fab.ballProxy.view.isAttachedToWindow());
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Showing and then dismissing for the pay dialog rebuilds the ball on the current
        // activity; the click checks that the rebuilt proxy still opens the user centre.
        fab.showFor(FabController.ShowSource.PAY_DIALOG);
        fab.dismissFor(FabController.ShowSource.PAY_DIALOG);
        TestBackend.idleUntil(() -> fab.ballProxy.getActivityHash() == other.hashCode() && fab.isBallShowing());
        fab.ballProxy.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fab.userCenterDialog);
    }

    @Test
    public void aClosedUserCentreLeavesTheGamesPauseAndResumeAlone() throws Exception {
        Login.getInstance().dispatchResult(AlResult.OK);
        FabController fab = OperateProvider.getInstance().getFabController();
        TestBackend.idleUntil(fab::isBallShowing);
        fab.onBallClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserCenterDialog dialog = fab.userCenterDialog;
        // After a dismiss, pausing and resuming the game keeps the same keyboard monitor.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        KeyboardMonitor monitor = dialog.keyboardMonitor;
        gameController.pause().resume();
        assertSame(monitor, dialog.keyboardMonitor);

        // shown again, it watches the keyboard anew after a pause
        fab.onBallClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog is reused when shown again, and a pause and resume now replaces its
        // monitor.
        assertSame(dialog, fab.userCenterDialog);
        monitor = dialog.keyboardMonitor;
        gameController.pause().resume();
        assertNotNull(dialog.keyboardMonitor);
        assertNotSame(monitor, dialog.keyboardMonitor);
        dialog.dismiss();
    }

    /** After login, the ball's tap opens the user centre; its page's bridge. */
    private static UserCenterJsInterface openUserCentre() throws Exception {
        Login.getInstance().dispatchResult(AlResult.OK);
        FabController fab = OperateProvider.getInstance().getFabController();
        TestBackend.idleUntil(fab::isBallShowing);
        fab.onBallClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserCenterJsInterface bridge = (UserCenterJsInterface) shadowOf(innerWebView(fab.userCenterDialog.webView))
                .getJavascriptInterface("fabNativeApi");
        return bridge;
    }

    @Test
    public void aRefusedTokenRefreshKeepsTheStoredLoginInfo() throws Exception {
        UserCenterJsInterface bridge = openUserCentre();
        // StorageUtils.save and SdkPreference.get use the same key, so the stored value can be
        // checked after the refusal.
        StorageUtils.save(StorageUtils.KEY_LOGIN_INFO, "kept");

        // the backend refuses the page's token: the player is asked to log in again
        bridge.invoke("{\"name\":\"refreshToken\",\"args\":{\"token\":\"no-such-token\"}}");
        TestBackend.idleUntil(() -> OperateProvider.getInstance().getUserProvider().getLoginEntity() == null);
        // Idles for one more second of wall-clock time so that any work posted after the login is
        // cleared also runs before the check.
        long settled = System.currentTimeMillis() + 1000;
        TestBackend.idleUntil(() -> System.currentTimeMillis() > settled);
        assertEquals("kept", SdkPreference.get(StorageUtils.KEY_LOGIN_INFO, ""));
    }

    @Test
    public void userCentreBridgeLogsOutAfterConfirmingAndOpensPagesInTheirOrientation() throws Exception {
        UserCenterJsInterface bridge = openUserCentre();
        FabController fab = OperateProvider.getInstance().getFabController();

        // The orientation field picks the HtmlOrientation fragment, and portrait gives a
        // sensor-portrait activity.
        bridge.openHtmlPage("{\"title\":\"公告\",\"url\":\"" + backend.baseUrl() + "customer-page\",\"orientation\":\"portrait\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(HtmlOrientation.class.getName(), intent.getStringExtra("AbsActivity.fragment"));
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.getRequestedOrientation());

        // Logout first shows a confirm dialog; only its positive button clears the login and hides
        // both ball and user centre.
        bridge.logoutClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(Res.getString(Res.string("thee_ope_uc_logout_warning_msg")),
                ((TextView) confirm.findViewById(Res.id("thee_ope_id_tv_dialog_title"))).getText().toString());
        confirm.findViewById(Res.id("thee_ope_id_tv_positive")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(OperateProvider.getInstance().getUserProvider().getLoginEntity());
        assertFalse(fab.isBallShowing());
        assertFalse(fab.isUserCenterShowing());
    }
}
