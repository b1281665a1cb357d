/*
 * Runs a payment a web page asks for and reports its outcome to the page. pay puts the channel
 * into payData, validates the order, picks the pay impl and checks it is available, then places
 * the order; the result of that chain reaches onPayStepFinished. Code 0 tells the page of success,
 * code 2 leaves the payment open and registers a ResumeLifecycle, and any other code tells the
 * page of failure. payCode, querying, order, reader, inquiry and lifecycle are shared with the
 * package through the static helpers, and abortInquiry ends whatever an earlier payment left
 * running.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.net.Uri;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.inquiry.Inquiry;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.dist.DistReporter;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ProgressDialog;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * A web page's own payment ({@code basicNativeApi.pay(channel, payUrl, payData)}): the order in
 * payData is placed at the backend and paid with the channel; a payment left open is inquired
 * when the page's activity comes back. The page learns the outcome by loading payUrl with
 * "success", "code", "message" and "order_id" added.
 */
public class PlatformPay {
    /**
     * The codes the page passes as channel; "77" is also the value RawPayImpl.forChannel checks to
     * pick Alipay's status reader.
     */
    public static final String CHANNEL_ALIPAY = "77";
    public static final String CHANNEL_WECHAT_H5 = "54";

    /**
     * -1 until a step reports; then the last step's code (0 paid, 2 processing, else failed), also
     * settable through setPayCode.
     */
    private int payCode = -1;
    /**
     * Set while an inquiry runs so queryOrder starts no second one; cleared by abortInquiry or
     * setQuerying.
     */
    private boolean querying;
    private Callback callback;
    private OrderModel order;
    private RawPayImpl reader;
    private ResumeLifecycle lifecycle;
    private Inquiry inquiry;

    /** Where the page hears the outcome. */
    public static class Callback {
        final AlWebView webView;
        final String payUrl;
        final String payData;

        Callback(AlWebView webView, String payUrl, String payData) {
            this.webView = webView;
            this.payUrl = payUrl;
            this.payData = payData;
        }

        /**
         * Values are added as encoded query parameters, so a payUrl that already has a query keeps
         * it, e.g. "done?x=1" becomes "done?x=1&success=true&code=0&message=..&order_id=..".
         */
        void onResult(boolean success, int code, String message, String orderId) {
            String url = Uri.parse(payUrl).buildUpon()
                    .appendQueryParameter("success", String.valueOf(success))
                    .appendQueryParameter("code", String.valueOf(code))
                    .appendQueryParameter("message", message)
                    .appendQueryParameter("order_id", orderId)
                    .build().toString();
            webView.loadUrl(url);
        }
    }

    public static Callback createCallback(AlWebView webView, String payUrl, String payData) {
        return new Callback(webView, payUrl, payData);
    }

    public void pay(final Activity activity, String channel, Callback callback) {
        // A new payment first drops the inquiry and lifecycle callback of the previous one, so an
        // old order cannot report to the new callback.
        abortInquiry(activity);
        this.callback = callback;
        payCode = -1;
        order = new OrderModel(null);
        order.parse(withChannel(callback.payData, channel));
        // A nonzero result is a string resource id, reported to the page as its message with code
        // 3.
        int invalid = order.validate();
        if (invalid != 0) {
            notifyResult(this, false, 3, Res.getString(invalid));
            return;
        }
        AbsPayImpl impl = forChannel(channel, order);
        if (impl == null) {
            notifyResult(this, false, 3, Res.getString(Res.string("thee_ope_pay_status_failed_details_no_channel")));
            return;
        }
        AlResult<Void> available = impl.checkAvailable();
        if (!available.success()) {
            notifyResult(this, false, available.code(), available.message());
            return;
        }
        // An impl that is itself a RawPayImpl reads its own status later; any other gets the
        // channel's reader from RawPayImpl.forChannel.
        reader = impl instanceof RawPayImpl ? (RawPayImpl) impl : RawPayImpl.forChannel(channel);
        // The innermost listener hands the final step's result to onPayStepFinished.
        new OrderPoster().placeOrder(activity, order, new PayValidationListener(impl,
                new OrderPlacedListener(impl, order, activity, result -> onPayStepFinished(activity, result))));
    }

    /**
     * Adds the channel to payData, e.g. {"money":"6"} with "54" gains "channel":"54"; payData that
     * is null or not a JSON object is returned unchanged.
     */
    private static String withChannel(String payData, String channel) {
        try {
            return new JSONObject(payData).put("channel", channel).toString();
        } catch (JSONException | NullPointerException e) {
            return payData;
        }
    }

    /** The pay impl: nothing to pay for a zero amount; in a cloud game the player's phone pays. */
    private static AbsPayImpl forChannel(String channel, OrderModel order) {
        // Checked before the channel, so a zero-amount order takes ZeroPayImpl whatever channel it
        // names; an unknown channel with a nonzero amount gives null.
        if (isZero(order.params.get("money"))) {
            return new ZeroPayImpl();
        }
        if (CHANNEL_ALIPAY.equals(channel)) {
            return new AliPayImpl();
        }
        if (CHANNEL_WECHAT_H5.equals(channel)) {
            if (OperateProvider.getInstance().isCloudDevice()) {
                return new WechatH5Cloud();
            }
            return new WechatH5Impl();
        }
        return null;
    }

    private static boolean isZero(String money) {
        try {
            // signum makes "0", "0.00" and "-0" all zero; null or text such as "abc" counts as not
            // zero.
            return money != null && new BigDecimal(money).signum() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void onPayStepFinished(Activity activity, AlResult<?> result) {
        AlLog.v("[PAY] page payment: %s", result);
        payCode = result.code();
        // Processing: the payment goes on outside the app, so the page hears nothing yet; the null
        // check registers the lifecycle callback only once per payment.
        if (payCode == 0) {
            notifyResult(this, true, 0, Res.getString(Res.string("thee_ope_pay_status_success_subject")));
            onPaySucceeded(this, activity);
        } else if (payCode == 2) {
            if (lifecycle == null) {
                lifecycle = new ResumeLifecycle(this, activity);
                activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
            }
        } else {
            notifyResult(this, false, payCode, result.message());
        }
    }

    /** The page left the payment: no more inquiries for it. */
    public void abortInquiry(Activity activity) {
        // Cancels the running inquiry and unregisters the resume callback, then clears querying so
        // a later queryOrder can start again.
        if (inquiry != null) {
            inquiry.cancel();
            inquiry = null;
        }
        if (lifecycle != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            lifecycle = null;
        }
        querying = false;
    }

    static void queryOrder(PlatformPay pay, Activity activity) {
        // Does nothing while an inquiry runs or before any order was parsed; the inquiry reads
        // status through reader and its listener gets the progress dialog.
        if (pay.querying || pay.order == null) {
            return;
        }
        pay.querying = true;
        ProgressDialog dialog = ProgressDialog.show(activity, Res.string("thee_ope_pay_inquiring"));
        pay.inquiry = new OrderInquiry(pay.order.getOrderId(), pay.order.getChannel(), pay.reader,
                new PayFinishListener(pay, activity, dialog));
        pay.inquiry.start();
    }

    /**
     * Unregistering the resume callback stops further inquiries for a paid order before the
     * success is reported with DistReporter.
     */
    static void onPaySucceeded(PlatformPay pay, Activity activity) {
        if (pay.lifecycle != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(pay.lifecycle);
            pay.lifecycle = null;
        }
        DistReporter.report(pay.order, 0);
    }

    static void notifyResult(PlatformPay pay, boolean success, int code, String message) {
        if (pay.callback != null) {
            // The page gets an empty order id when no order was parsed.
            pay.callback.onResult(success, code, message, pay.order == null ? "" : pay.order.getOrderId());
        }
    }

    static void setPayCode(PlatformPay pay, int code) {
        pay.payCode = code;
    }

    static int getPayCode(PlatformPay pay) {
        return pay.payCode;
    }

    static void setQuerying(PlatformPay pay, boolean querying) {
        pay.querying = querying;
    }
}
