/*
 * Robolectric tests that drive each way into the login against the test backend from TestBackend:
 * a saved uid and token, the user centre's account switch, the popup's phone, password and
 * test-account tabs, and the vending app's OAuth answer. setUp starts the backend, runs the game's
 * init and registers an observer on OperateProvider. Every login or logout then lands both in
 * told, from the game's listener, and in statuses. tearDown logs out and unregisters the observer,
 * so no test sees another's login.
 */
package com.mivaria.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.accountslector.AccountChangeDialog;
import com.mivaria.operate.account.dialog.LoginModel;
import com.mivaria.operate.account.dialog.LoginPresenter;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.action.PlatformHelper;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.extension.index.UserCenterJsInterface;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.LoginRoutes;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.PublicSetting;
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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * The login's ways in against the stand-in backend: by the last login's token (and logout), by
 * SMS code, and through the vending app's OAuth answer; each ends at the game's listener and
 * OperateProvider's observers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Ids of the popup's commit button and of the agreement dialog's text, used to tell which
     * dialog is on screen.
     */
    private static final String POPUP_COMMIT = "thee_ope_account_id_tv_commit";
    private static final String PROTOCOL = "thee_ope_protocol_id_atv_content";
    private StandInBackend backend;
    private Activity game;
    /**
     * What the game's listener heard, in order, as "ok:code:msg"; on success msg is the answer
     * JSON.
     */
    private final List<String> told = new ArrayList<>();
    /**
     * Arguments OperateProvider passed to its observers, compared below with
     * UserProvider.LoginStatus values.
     */
    private final List<Object> statuses = new ArrayList<>();
    private final Observer observer = (o, arg) -> statuses.add(arg);

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        game = TestBackend.initGame();
        OperateProvider.getInstance().registerObserver(observer);
    }

    @After
    public void tearDown() {
        ApiAccount.logout();
        OperateProvider.getInstance().unregisterObserver(observer);
        // A static field, reset here so one test's value doesn't carry into the next.
        PlatformHelper.foundVendingApp = false;
    }

    private void login() {
        TheeOperate.login(game, (ok, code, msg) -> told.add(ok + ":" + code + ":" + msg));
    }

    @Test
    public void tokenOfTheLastLoginLogsInAndLogoutEndsIt() throws Exception {
        // A saved uid plus a token the backend issued for it lets login go through with no popup.
        SdkPreference.set("login_uid", "10001");
        SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
        login();
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).startsWith("true:0:"));
        // The text after "true:0:" is the answer JSON, from which uid, account and token are read.
        JSONObject answer = new JSONObject(told.get(0).substring("true:0:".length()));
        assertEquals("10001", answer.getString("uid"));
        assertEquals("a10001", answer.getString("account"));
        assertEquals(UserProvider.LoginStatus.onLogin, statuses.get(0));
        UserProvider user = OperateProvider.getInstance().getUserProvider();
        assertEquals("玩家一", user.getPlatformUserInfo().getNick());
        assertEquals("138****0001", user.getPlatformUserInfo().getMobile());
        assertTrue(OperateProvider.getInstance().getAntiPresenter().isRealName());
        assertTrue(TheeOperate.isLogin());
        String token = answer.getString("token");

        // Logout reaches the game as a failed login with Login.CODE_LOGOUT. It clears the account
        // and the saved token at once, as the asserts right after it show.
        TheeOperate.logout();
        assertFalse(TheeOperate.isLogin());
        assertEquals("false:" + Login.CODE_LOGOUT + ":logout", told.get(1));
        assertEquals(UserProvider.LoginStatus.onLogout, statuses.get(1));
        assertEquals("", user.getUserInfo().getAccount());
        // the next start asks the player again, and the server has ended the token
        assertEquals("", SdkPreference.get("login_token", ""));
        List<AlResult<?>> info = new ArrayList<>();
        // The logout form reaches the backend asynchronously. Only once it has arrived is the old
        // token tried again, and requestLoginInfo must then answer a failure.
        TestBackend.idleUntil(() -> backend.lastForms.containsKey("logout"));
        new LoginModel().requestLoginInfo(token, info::add);
        TestBackend.idleUntil(() -> !info.isEmpty());
        assertFalse(info.get(0).success());
    }

    @Test
    public void userCentreSwitchesTheGameAccountAndTheGameHearsIt() throws Exception {
        SdkPreference.set("login_uid", "10001");
        SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
        login();
        TestBackend.idleUntil(() -> !told.isEmpty());
        UserCenterJsInterface bridge = new UserCenterJsInterface(game, null, null);
        bridge.switchAccount();
        // Waits for the account list dialog. The launch's own popups may show meanwhile, so shown
        // looks for the dialog holding that list.
        TestBackend.idleUntil(() -> shown("thee_ope_account_id_ll_accounts", null) instanceof AccountChangeDialog);
        LinearLayout accounts = view(shown("thee_ope_account_id_ll_accounts", null), "thee_ope_account_id_ll_accounts");
        // Two accounts are listed for uid 10001. Tapping the second switches synchronously, so
        // told holds the second answer, with account a10001b, right after the tap.
        assertEquals(2, accounts.getChildCount());
        assertEquals("小号", ((TextView) accounts.getChildAt(1)).getText().toString());
        tap(accounts.getChildAt(1));
        assertEquals(2, told.size());
        assertEquals("a10001b", new JSONObject(told.get(1).substring("true:0:".length())).getString("account"));
        assertEquals(UserProvider.LoginStatus.onLogin, statuses.get(1));
    }

    @Test
    public void expiredTokenIsForgotten() throws Exception {
        SdkPreference.set("login_uid", "10001");
        // A token the backend doesn't know: login sends it, then drops the saved token and tells
        // the game nothing.
        SdkPreference.set("login_token", "no-such-token");
        login();
        TestBackend.idleUntil(() -> backend.lastForms.containsKey("login-token"));
        TestBackend.idleUntil(() -> SdkPreference.get("login_token", "").isEmpty());
        assertTrue(told.isEmpty());
        assertFalse(TheeOperate.isLogin());
    }

    /** The popup that the game's login opens when no login is saved, and a view of it. */
    private Dialog popup() throws Exception {
        // With no saved token, login opens the popup; this waits until a dialog holding the commit
        // button shows.
        login();
        TestBackend.idleUntil(() -> shown(POPUP_COMMIT, null) != null);
        return shown(POPUP_COMMIT, null);
    }

    /**
     * The last dialog on screen whose view of that id shows the text (any text when null); other
     * popups (the launch's) may come up meanwhile.
     */
    private static Dialog shown(String id, String text) {
        // getShownDialogs also lists dismissed dialogs, hence the isShowing check. The loop keeps
        // overwriting found, so the newest matching dialog wins.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.findViewById(Res.id(id)) : null;
            // The cast assumes the view with that id is a TextView. The text must match exactly.
            if (view != null && (text == null || text.equals(((TextView) view).getText().toString()))) {
                found = dialog;
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Dialog dialog, String id) {
        // The cast is unchecked: a wrong T fails only where the caller first uses the view.
        return (T) dialog.findViewById(Res.id(id));
    }

    /** Taps a view after the guard against double taps has passed. */
    private static void tap(View view) {
        // Moving the clock one second on lets a time-based click guard accept this click. Idling
        // afterwards runs whatever the click posted to the main looper.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void popupPhoneTabAsksForTheAgreementSendsTheCodeAndLogsIn() throws Exception {
        Dialog popup = popup();
        TextView send = view(popup, "thee_ope_account_mobile_id_tv_code");
        EditText phone = view(popup, "thee_ope_account_mobile_id_edt_phone");
        // With the phone field empty, send opens no agreement dialog, but a single space is enough
        // to get one. After the agreement is accepted, the blank phone is refused with a toast, so
        // it counts as empty once past the agreement.
        tap(send);
        assertNull(shown(PROTOCOL, null));
        phone.setText(" ");
        tap(send);
        // the agreement comes first; accepting it ticks the box and sends
        tap(view(shown(PROTOCOL, null), "thee_ope_id_tv_positive"));
        assertTrue(((CheckBox) view(popup, "thee_ope_account_id_cb_agreement")).isChecked());
        TestBackend.idleUntil(() -> "请输入手机号".equals(ShadowToast.getTextOfLatestToast()));
        // a phone the server wants an upstream SMS from: the popup shows what to send where
        phone.setText("13900000009");
        tap(send);
        TestBackend.idleUntil(() -> LoginRoutes.SMS_CODES.containsKey("13900000009"));
        // The expected dialog text is built from the code the backend stored for that phone, so
        // the test doesn't depend on the code's value.
        String upstream = "请用本机发送短信 " + LoginRoutes.SMS_CODES.get("13900000009") + " 到 10690000";
        TestBackend.idleUntil(() -> shown("thee_ope_id_tv_dialog_message", upstream) != null);
        shown("thee_ope_id_tv_dialog_message", upstream).dismiss();
        // A phone for which the backend sends the code normally. The send button counting down
        // through 59 shows that the send happened.
        phone.setText("13700000078");
        tap(send);
        TestBackend.idleUntil(() -> LoginRoutes.SMS_CODES.containsKey("13700000078"));
        TestBackend.idleUntil(() -> send.getText().toString().contains("59"));
        String code = LoginRoutes.SMS_CODES.get("13700000078");

        EditText codeInput = view(popup, "thee_ope_account_mobile_id_edt_code");
        // Picks a code that surely differs from the real one. The first commit therefore gets the
        // wrong-code toast, and nothing reaches the game.
        codeInput.setText(code.equals("000000") ? "111111" : "000000");
        tap(view(popup, "thee_ope_account_id_tv_commit"));
        TestBackend.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(told.isEmpty());
        codeInput.setText(code);
        tap(view(popup, "thee_ope_account_id_tv_commit"));
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).startsWith("true:0:"));
        assertFalse(popup.isShowing());
        // The backend answered this login as a registration, and "phone" is kept as the last login
        // type.
        assertTrue(OperateProvider.getInstance().getUserProvider().getLoginEntity().isRegister());
        assertEquals("phone", LoginPresenter.getInstance().getLastLoginType());
    }

    @Test
    public void popupPasswordTabLogsInAndKeepsThePassTheServerGave() throws Exception {
        Dialog popup = popup();
        // Switches to the second tab and ticks the agreement box directly rather than through its
        // dialog.
        tap(view(popup, "thee_ope_account_id_tv_second"));
        ((CheckBox) view(popup, "thee_ope_account_id_cb_agreement")).setChecked(true);
        ((EditText) view(popup, "thee_ope_account_psw_id_edt_phone")).setText("13800000001");
        ((EditText) view(popup, "thee_ope_account_psw_id_edt_code")).setText("wrong");
        tap(view(popup, "thee_ope_account_id_tv_commit"));
        TestBackend.idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) view(popup, "thee_ope_account_psw_id_edt_code")).setText("pass1234");
        tap(view(popup, "thee_ope_account_id_tv_commit"));
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), new JSONObject(told.get(0).substring("true:0:".length())).getString("uid").equals("10001"));
        // The password kept for the phone must equal the one LoginRoutes.PASSES holds for it, the
        // pass the backend handed out.
        assertEquals(LoginRoutes.PASSES.get("13800000001"), LoginPresenter.getInstance().getSavedPassword("13800000001"));
        assertEquals("password", LoginPresenter.getInstance().getLastLoginType());
    }

    @Test
    public void testAccountTabShowsOnlyBehindItsSettingAndLogsIn() throws Exception {
        Dialog popup = popup();
        // The test tab stays hidden until PublicSetting's sdk_username_login flag is set. The
        // popup is dismissed and reopened so it reads the flag again.
        assertEquals(View.GONE, view(popup, "thee_ope_account_id_tv_test").getVisibility());
        popup.dismiss();
        // commit() stores the flag before returning, so the next popup reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(PublicSetting.NAME, 0).edit()
                .putBoolean("sdk_username_login", true).commit();
        popup = popup();
        // The name has spaces around it, yet test account 90001 logs in, so the spaces don't reach
        // the backend's check.
        tap(view(popup, "thee_ope_account_id_tv_test"));
        ((EditText) view(popup, "thee_ope_account_test_id_edt_name")).setText(" tester ");
        ((EditText) view(popup, "thee_ope_account_test_id_edt_psw")).setText("test123");
        tap(view(popup, "thee_ope_account_id_tv_commit"));
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).contains("\"uid\":\"90001\""));
        assertEquals("test", LoginPresenter.getInstance().getLastLoginType());
    }

    /** The vending app's part: a package whose activity answers these actions is installed. */
    private void installVendingApp(String... actions) throws Exception {
        // The component is registered first so that addIntentFilterForActivity has an activity to
        // attach the filter to. Intent resolution then finds the package for each given action in
        // the default category.
        ComponentName route = new ComponentName("com.ssbq.vending", "com.ssbq.vending.RouteActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(route);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(route, filter);
    }

    @Test
    public void vendingAppOauthFromThePopupLogsInByItsToken() throws Exception {
        installVendingApp(VendingAppAction.ACTION_ROUTE);
        // with the app installed and no former login, the popup opens at the app login
        Dialog popup = popup();
        assertEquals(View.VISIBLE, view(popup, "thee_ope_account_id_app_ll_container").getVisibility());
        tap(view(popup, "thee_ope_account_id_app_tv_auth"));
        tap(view(shown(PROTOCOL, null), "thee_ope_id_tv_positive"));
        Intent started = shadowOf(game).getNextStartedActivity();
        // The game started the SDK's OperateActivity. Building it from that intent runs the page,
        // which then starts the vending app's OAuth action for a result.
        Activity page = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        // the vending app's part: it was asked for an OAuth login of this game
        Intent oauth = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.ssbq.vending.action.OAUTH", oauth.getAction());
        assertEquals("g-1", oauth.getStringExtra("game_key"));
        // The result carries the uid, a token the backend issued, and ids JSON whose run_type ends
        // up in OperateProvider's run params.
        Intent answer = new Intent().putExtra("uid", "10001")
                .putExtra("token", LoginRoutes.issueToken(backend, "10001")).putExtra("ids", "{\"run_type\":\"app\"}");
        shadowOf(page).receiveResult(oauth, Activity.RESULT_OK, answer);
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).startsWith("true:0:"));
        assertEquals("quick", LoginPresenter.getInstance().getLastLoginType());
        assertEquals("app", OperateProvider.getInstance().getRunParams().get("run_type"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void vendingAppThatGivesNoLoginClosesItsPageBackToThePopup() throws Exception {
        // an app that does not answer the OAuth action
        installVendingApp(VendingAppAction.ACTION_ROUTE);
        // checkActivities(true) makes a start fail for intents that no installed activity answers.
        // The OAuth start therefore fails at once, and the page finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Dialog popup = popup();
        tap(view(popup, "thee_ope_account_id_app_tv_auth"));
        tap(view(shown(PROTOCOL, null), "thee_ope_id_tv_positive"));
        Activity page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The page closes without leaving a progress dialog on screen.
        assertTrue(page.isFinishing());
        assertNull(shown("thee_ope_id_tv_progress_message", null));
        // one that answers neither a login nor a cancel
        installVendingApp(VendingAppAction.ACTION_ROUTE, "com.ssbq.vending.action.OAUTH");
        // No agreement dialog opens this time, since it was accepted on the first tap.
        tap(view(popup, "thee_ope_account_id_app_tv_auth"));
        page = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // RESULT_FIRST_USER with no data is neither a login nor a cancel. The page still finishes,
        // the popup stays up, and the game hears nothing.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(page.isFinishing());
        assertNull(shown("thee_ope_id_tv_progress_message", null));
        assertTrue(popup.isShowing());
        assertTrue(told.isEmpty());
    }
}
