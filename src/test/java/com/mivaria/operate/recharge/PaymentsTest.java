package com.mivaria.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.aga.PayAgaDialog;
import com.mivaria.operate.recharge.channel.AliResultParser;
import com.mivaria.operate.recharge.order.OrderCaptcha;
import com.mivaria.operate.server.PaymentsRoutes;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Payments: the game's recharge through the cashier (its page played by calling its bridges),
 * the billing stand-in's answers (refusal, captcha, anti-addiction, paid), the inquiry and the
 * web page's own payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * Started fresh for each test; its lastForms, keyed by route, holds what the SDK last sent
     * there.
     */
    private StandInBackend backend;
    private Activity game;
    /**
     * Game-callback results in arrival order; a test that runs one recharge to its end expects
     * exactly one entry from it.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> init = new ArrayList<>();
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(),
                (ok, code, msg) -> init.add(ok + ":" + code));
        // Waits for init's callback, so that pay never runs against an SDK still initialising.
        TestBackend.idleUntil(() -> !init.isEmpty());
        LoginEntity login = new LoginEntity();
        // Gives the user provider a parsed login (token t-1, uid u-1, game account a-1) before any
        // test pays.
        login.parse(new JSONObject("{\"token\":\"t-1\",\"uid\":\"u-1\",\"account\":{\"account\":\"a-1\",\"token\":\"gt-1\"}}"));
        OperateProvider.getInstance().getUserProvider().setLoginEntity(login);
    }

    @After
    public void tearDown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof PayDialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Ends any recharge still open with code 3, because a pay while one is open is refused
        // with code 5, as the first test shows.
        ApiRecharge.getInstance().finishWith(new AlResult<Void>(3, false, "test over"));
    }

    private PayDialog pay(double money, String roleId) {
        // The merchant order id joins the money and the role: pay(6, "r-100") gives "m-6.0r-100",
        // since the double keeps its decimal part.
        TheeOperate.pay(game, new TheeOrder(money, "m-" + money + roleId, "钻石", "s1", "一区", roleId, "勇者", "12"),
                (ok, code, msg) -> results.add(ok + ":" + code + ":" + msg));
        // Returns whatever dialog was shown last, even if this pay showed none, so a caller whose
        // check fails must not use it.
        return (PayDialog) ShadowDialog.getLatestDialog();
    }

    private static WebView page(PayDialog dialog) {
        return dialog.webView.findViewById(Res.id("thee_native_webview"));
    }

    /** The result object the SDK handed to the page's callback (last evaluated script). */
    private static JSONObject callback(PayDialog dialog) throws Exception {
        String js = lastJs(dialog);
        // The script is a call such as onPay("{\"code\":3}"): the text between the first '(' and
        // the last ')' is a quoted JSON string, which the tokener unquotes before it is parsed as
        // an object.
        String arg = js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
        return new JSONObject((String) new JSONTokener(arg).nextValue());
    }

    private static void close(Dialog dialog) {
        dialog.dismiss();
        // Idling lets the main looper deliver the dismiss, so the cancel result is in results
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastJs(PayDialog dialog) {
        String js = shadowOf(page(dialog)).getLastEvaluatedJavascript();
        // Empty instead of null, so that idleUntil conditions calling startsWith don't throw
        // before the page has been called back.
        return js == null ? "" : js;
    }

    @Test
    public void rechargeWithAlipayEndsUnpaidOnceAndRefusesASecondCall() throws Exception {
        PayDialog dialog = pay(6, "r-100");
        assertTrue(dialog.isShowing());
        assertEquals(backend.baseUrl() + "pay-cashier", shadowOf(page(dialog)).getLastLoadedUrl());
        // The order the bridge hands the page shows money 6 as "6", not "6.0".
        assertEquals("6", new JSONObject(dialog.nativeApi.order()).getString("money"));

        List<String> second = new ArrayList<>();
        TheeOperate.pay(game, new TheeOrder(6, "m-2", "钻石", "s1", "一区", "r-100", "勇者", "12"),
                (ok, code, msg) -> second.add(ok + ":" + code));
        // Read without idling, so the refusal with code 5 comes back synchronously.
        assertEquals("false:5", second.get(0));

        dialog.nativeApi.pay("{\"channel\":\"77\"}", "onPay", "onInquiry");
        TestBackend.idleUntil(() -> lastJs(dialog).startsWith("onPay("));
        assertTrue(callback(dialog).getString("orderId").startsWith("P"));
        // placeOrder gets the game's money but a fixed goods body rather than the order's item
        // name "钻石".
        assertEquals("6", backend.lastForms.get("trade-placeOrder").get("money"));
        assertEquals("游戏道具", backend.lastForms.get("trade-placeOrder").get("body"));

        dialog.nativeApi.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // Alipay without network answers 4000 (failed, 3) or, called again at once, 5000 (processing, 2)
        assertTrue(results.get(0), results.get(0).startsWith("false:3:") || results.get(0).startsWith("false:2:"));
    }

    @Test
    public void failedCheckEndsTheRunAndAnUnplacedOrderIsCancelled() throws Exception {
        pay(0, "r-100");
        // Money 0 fails the check at once, giving false:3 with the money error.
        assertEquals("false:3:" + Res.getString(Res.string("thee_ope_pay_error_money")), results.get(0));
        PayDialog dialog = pay(6, "r-100");
        assertTrue(dialog.isShowing());
        close(dialog);
        // Closing before any order is placed is reported as cancelled, code 1, as the second
        // entry.
        assertEquals("false:1:" + Res.getString(Res.string("thee_ope_pay_status_cancelled_details")), results.get(1));
    }

    @Test
    public void refusedOrderGivesThePageTheBackendsMessage() throws Exception {
        PayDialog dialog = pay(9000, "r-100");
        dialog.nativeApi.pay("{\"channel\":\"77\"}", "onPay", "onInquiry");
        TestBackend.idleUntil(() -> lastJs(dialog).startsWith("onPay("));
        assertEquals("单笔充值金额超出限制", callback(dialog).getString("message"));
        assertEquals(3, callback(dialog).getInt("code"));
    }

    @Test
    public void captchaThenAntiAddictionBlock() throws Exception {
        PayDialog dialog = pay(1000, "r-100");
        dialog.nativeApi.pay("{\"channel\":\"77\"}", "onPay", "onInquiry");
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof OrderCaptcha);
        OrderCaptcha captcha = (OrderCaptcha) ShadowDialog.getLatestDialog();
        String question = ((TextView) captcha.findViewById(Res.id("thee_ope_pay_captcha_question"))).getText().toString();
        // The question holds an addition like "3 + 4"; its sum, 7, is typed in and confirmed.
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(question);
        assertTrue(sum.find());
        ((EditText) captcha.findViewById(Res.id("thee_ope_pay_captcha_input")))
                .setText(String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2))));
        captcha.findViewById(Res.id("thee_ope_id_tv_positive")).performClick();
        TestBackend.idleUntil(() -> lastJs(dialog).startsWith("onPay("));
        assertTrue(callback(dialog).getString("orderId").startsWith("P"));
        close(dialog);

        // The role r-minor brings up a PayAgaDialog, and the page still gets onPay with the SDK's
        // anti-addiction failure message.
        PayDialog blocked = pay(6, "r-minor");
        blocked.nativeApi.pay("{\"channel\":\"77\"}", "onPay", "onInquiry");
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PayAgaDialog);
        PayAgaDialog aga = (PayAgaDialog) ShadowDialog.getLatestDialog();
        assertEquals("未成年人充值提醒", aga.model.title);
        TestBackend.idleUntil(() -> lastJs(blocked).startsWith("onPay("));
        assertEquals(Res.getString(Res.string("thee_ope_pay_status_failed_details_aga")), callback(blocked).getString("message"));
    }

    @Test
    public void paidOrderFoundByTheInquiryIsReportedOnce() throws Exception {
        PayDialog dialog = pay(6, "r-100");
        dialog.nativeApi.pay("{\"channel\":\"77\"}", "onPay", "onInquiry");
        TestBackend.idleUntil(() -> lastJs(dialog).startsWith("onPay("));
        // Marks the last order paid with an Alipay result text, so the inquiry started by refresh
        // finds it paid.
        PaymentsRoutes.setPaid(PaymentsRoutes.lastOrderId(), "resultStatus={9000};memo={};result={}");
        dialog.nativeApi.refresh();
        TestBackend.idleUntil(() -> lastJs(dialog).startsWith("onInquiry("));
        assertEquals(0, callback(dialog).getInt("code"));
        assertEquals("pay", backend.lastForms.get("dist-report").get("event"));
        dialog.nativeApi.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The game hears the success only on dismiss, as true:0; the channel paid with is then
        // kept in PayPref.
        assertEquals("true:0:" + Res.getString(Res.string("thee_ope_pay_status_success_details")), results.get(0));
        assertEquals("77", PayPref.getMemoChannel());
        assertTrue(ApiRecharge.getInstance().isPaySuccess());
    }

    @Test
    public void webPagePaymentTellsThePageItsResult() throws Exception {
        PayDialog dialog = pay(6, "r-100");
        String payUrl = backend.baseUrl() + "pay-result";
        // Channel 54 fails at once here with the WeChat-not-installed message, handed back by
        // loading payUrl with code and message as query parameters.
        dialog.jsInterface.pay("54", payUrl, "{\"money\":\"6\",\"commodity\":\"月卡\",\"role_id\":\"r-100\",\"mark\":\"w-1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Uri wechat = Uri.parse(shadowOf(page(dialog)).getLastLoadedUrl());
        assertEquals("3", wechat.getQueryParameter("code"));
        assertEquals(Res.getString(Res.string("thee_ope_pay_impl_wechat_not_installed")), wechat.getQueryParameter("message"));

        dialog.jsInterface.pay("77", payUrl, "{\"money\":\"0\",\"commodity\":\"礼包\",\"role_id\":\"r-100\",\"mark\":\"z-1\"}");
        // A zero-money order through channel 77 comes back on payUrl as success=true, code 0 and
        // an order id starting with P.
        TestBackend.idleUntil(() -> shadowOf(page(dialog)).getLastLoadedUrl().contains("success=true"));
        Uri zero = Uri.parse(shadowOf(page(dialog)).getLastLoadedUrl());
        assertEquals("0", zero.getQueryParameter("code"));
        assertTrue(zero.getQueryParameter("order_id").startsWith("P"));
    }

    @Test
    public void alipayResultTextsMapToStatuses() {
        // Result texts map to the SDK codes used above: 9000 to 0 (paid), 6001 to 1 (cancelled),
        // 4000 to 3 (failed), and a text with no resultStatus to 2 (processing).
        assertEquals(0, AliResultParser.parse("resultStatus={9000};memo={};result={}").code());
        assertEquals(1, AliResultParser.parse("resultStatus={6001};memo={}").code());
        assertEquals(3, AliResultParser.parse("resultStatus={4000}").code());
        assertEquals(2, AliResultParser.parse("memo={}").code());
        assertNotNull(AliResultParser.parse("resultStatus={8000}").data());
    }
}
