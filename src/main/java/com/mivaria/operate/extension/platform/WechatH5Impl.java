/*
 * Pays through WeChat by handing the order's url to the app. pay requires a url that starts with
 * the app scheme, opens it with a view intent, and reports code 2, processing, at once, because
 * the outcome is not known at launch. A missing app, a wrong scheme or a failed launch gives code
 * 3.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class WechatH5Impl extends AbsPayImpl {

    public static final String WECHAT_SCHEME = "weixin://";

    @Override
    public AlResult<Void> checkAvailable() {
        // Checked separately from pay; pay itself does not call it.
        if (!AlChecker.isWechatInstalled())
            return new AlResult<>(3, false,
                    Res.string("thee_ope_pay_impl_wechat_not_installed"));
        else return AlResult.OK;
    }

    @Override
    public void pay(Activity activity, JSONObject data, AlListener<PayStatus> listener) {
        String url = data.optString("url");
        AlLog.v("*********: load wechat h5 url: %s", url);
        // A url without the scheme, including an empty one from a missing key, fails with code 3
        // and is not launched.
        if (url.startsWith(WECHAT_SCHEME)) launchWechat(activity, url, listener);
        else {
            listener.onFinished(toPayResult(new AlResult<Void>(3, false,
                    Res.string("thee_ope_pay_impl_wechat_error_miss_protocol"))));
        }
        // beforePay runs after the listener is called, on both paths.
        beforePay();
    }

    @Override
    public boolean verify(JSONObject data) {
        // Both order_id and url must be non-empty.
        return new JSONLint().notEmpty("order_id").notEmpty("url").on(data);
    }

    public final void launchWechat(Activity activity, String url, AlListener<PayStatus> listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // The intent is limited to one package, so no other app that handles the scheme is
            // chosen.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(url));

            // Any exception from here, such as when no activity handles the intent, lands in the
            // catch.
            activity.startActivity(intent);
            AlContext.Options options = AlContext.options();
            // Applies the configured transition animations to the launch.
            activity.overridePendingTransition(options.startInAnim, options.startOutAnim);

            listener.onFinished(toPayResult(new AlResult<>(2, true,
                    Res.string("thee_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            // The listener is called before the failure is reported and logged.
            listener.onFinished(toPayResult(new AlResult<Void>(3, false,
                    Res.string("thee_ope_pay_impl_wechat_not_launched"))));
            reportLaunchFailure(e, intent);
        }
    }

    public final void reportLaunchFailure(Exception e, Intent intent) {
        Bundle extras = intent.getExtras();
        // The intent's extras are sent as text, which is "null" when it has none.
        new OpeExpReport()
                .event("pay.third.wechat.launch_app")
                .extra(String.valueOf(extras))
                .message(e.toString())
                .report();
        AlLog.e(e, "launch wechat app failed: %s", e.getMessage());
    }
}
