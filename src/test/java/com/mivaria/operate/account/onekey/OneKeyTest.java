/*
 * Robolectric tests of one-key login. Each test sets a SIM through the TelephonyManager shadow and
 * reruns LoginNonPassword.init so the SIM's carrier is picked up. It then reaches the carrier
 * library's auth activity, either through the popup's one-key tab or by calling
 * LoginNonPassword.login directly. The test plays the player on that activity, built from the
 * intent the application recorded. Success shows in told and in the form the backend last got
 * under onekey-cm or onekey-ct. tearDown closes any popup left open and logs out.
 */
package com.mivaria.operate.account.onekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.LoginNonPassword;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.api.Options;
import com.mivaria.operate.account.onekey.ct.CtLoginImpl;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * One-key login on a China Mobile or China Telecom SIM: the login popup's one-key tab opens the carrier's auth page
 * (the test plays the player there), whose token the backend exchanges for a login.
 */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTest {
    private StandInBackend backend;
    private Activity game;
    /**
     * Answers as "ok:code:msg" from the game's listener, or as "code:msg" from
     * LoginNonPassword.login.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        game = TestBackend.initGame();
    }

    /** A SIM of this carrier (MCC+MNC) with the number 13800000001. */
    private void sim(String operator) {
        TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperator(operator);
        // This is the number the popup later shows masked as 138****0001.
        shadowOf(telephony).setLine1Number("13800000001");
        // the one-key init runs once per process: here it picks this SIM's carrier as at a first start
        LoginNonPassword.init(new Options(), new Client().appId(OperateProvider.getInstance().getAppId())
                .appKey(OperateProvider.getInstance().getConfig().oneKey.appKey), (code, msg) -> { });
    }

    @After
    public void tearDown() {
        // A popup a test leaves open is dismissed, so the next test's getLatestDialog finds its
        // own.
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        ApiAccount.logout();
    }

    /** The game logs in; the player taps one-key login in the popup: the carrier's auth page, as the player sees it. */
    private <T extends Activity> T openAuthPage(Class<T> authPage) {
        TheeOperate.login(game, (ok, code, msg) -> told.add(ok + ":" + code + ":" + msg));
        // login shows the popup synchronously here, so the latest dialog is that popup. The masked
        // number shows the one-key tab read the SIM's line number.
        Dialog popup = ShadowDialog.getLatestDialog();
        TextView phone = popup.findViewById(Res.id("thee_ope_account_id_quick_tv_phone"));
        assertEquals("138****0001", phone.getText().toString());
        ((CheckBox) popup.findViewById(Res.id("thee_ope_account_id_cb_agreement"))).setChecked(true);
        // With the agreement ticked, commit starts the carrier's auth activity. The started
        // intent, taken from the application's shadow, must name that activity, which is then
        // built from it.
        popup.findViewById(Res.id("thee_ope_account_id_tv_commit")).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(authPage.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(authPage, started).setup().get();
    }

    @Test
    public void chinaMobileAuthPageTokenLogsIn() throws Exception {
        sim("46000");
        Activity page = openAuthPage(GenLoginAuthActivity.class);
        // Views on this page are looked up by tag rather than through Res.id.
        TextView login = page.getWindow().getDecorView().findViewWithTag("cm_auth_login");
        // the page is themed by the SDK
        assertEquals(page.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login")), login.getText().toString());
        ((CheckBox) page.getWindow().getDecorView().findViewWithTag("cm_auth_privacy")).setChecked(true);
        login.performClick();
        // Tapping login finishes the auth page at once, before the backend has answered.
        assertTrue(page.isFinishing());
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).startsWith("true:0:"));
        JSONObject answer = new JSONObject(told.get(0).substring("true:0:".length()));
        assertEquals("10001", answer.getString("uid"));
        // Checks the app_key that the one-key exchange sent to the backend.
        assertEquals("cm-app-id", backend.lastForms.get("onekey-cm").get("app_key"));
        assertTrue(TheeOperate.isLogin());
    }

    @Test
    public void leavingTheAuthPageEndsTheLoginWithItsMessage() throws Exception {
        // A form left by an earlier test is removed, so the final check sees only what this test
        // sent.
        backend.lastForms.remove("onekey-cm");
        sim("46000");
        Activity page = openAuthPage(GenLoginAuthActivity.class);
        // Leaving the auth page ends the login with a cancel message shown as a toast. The game's
        // listener hears nothing, and no exchange reaches the backend.
        page.onBackPressed();
        TestBackend.idleUntil(() -> "用户取消登录".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(told.isEmpty());
        assertFalse(TheeOperate.isLogin());
        assertFalse(backend.lastForms.containsKey("onekey-cm"));
    }

    @Test
    public void chinaTelecomAuthPageTokenLogsIn() throws Exception {
        sim("46003");
        Activity page = openAuthPage(AuthActivity.class);
        ((CheckBox) page.findViewById(Res.id("ct_auth_privacy_checkbox"))).setChecked(true);
        page.findViewById(Res.id("ct_auth_login_button")).performClick();
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).startsWith("true:0:"));
        assertEquals("10001", new JSONObject(told.get(0).substring("true:0:".length())).getString("uid"));
        assertTrue(backend.lastForms.containsKey("onekey-ct"));
    }

    /** The China Telecom login's auth page listeners that are left on the application. */
    private static long ctPageListeners() {
        // Reads Application's private mActivityLifecycleCallbacks list by reflection and counts
        // the entries whose class is nested in CtLoginImpl.
        List<?> callbacks = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mActivityLifecycleCallbacks");
        return callbacks.stream().filter(c -> c.getClass().getEnclosingClass() == CtLoginImpl.class).count();
    }

    @Test
    public void chinaTelecomLoginWithNoPreLoginBeforeLogsInAndItsPageTakesItsListenerAlong() throws Exception {
        sim("46003");
        // Calls login right after init, with no pre-login step. The auth page must start with no
        // answer given yet.
        LoginNonPassword.login(game, (code, msg, user) -> told.add(code + ":" + msg), new LoginUiModel());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(told.toString(), told.isEmpty() && started != null);
        ActivityController<AuthActivity> page = Robolectric.buildActivity(AuthActivity.class, started).setup();
        ((CheckBox) page.get().findViewById(Res.id("ct_auth_privacy_checkbox"))).setChecked(true);
        page.get().findViewById(Res.id("ct_auth_login_button")).performClick();
        TestBackend.idleUntil(() -> !told.isEmpty());
        assertTrue(told.get(0), told.get(0).startsWith("0:"));
        assertEquals("ct-app-key", backend.lastForms.get("onekey-ct").get("app_key"));
        assertTrue(page.get().isFinishing());
        // Taking the page through pause, stop and destroy must remove the lifecycle listener the
        // login put on the application, leaving none.
        page.pause().stop().destroy();
        assertEquals(0, ctPageListeners());
    }
}
