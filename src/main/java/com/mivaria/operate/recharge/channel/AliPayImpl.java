/*
 * Runs an Alipay payment. pay reads the "params" string from the server data and calls PayTask.pay
 * on a new background thread. The raw result string is then posted back to a Handler, which
 * converts it with result into a PayStatus result for the listener. verify requires non-empty
 * "params" and "order_id", and extraParams supplies a "body" entry from the provider's payment
 * config.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

class AliPayImpl extends AbsPayImpl {

    public static final String channelId = "77";
    public static final int MSG_PAY_RESULT = 1;

    public AliPayImpl() {}

    @Override
    public Map<String, String> extraParams() {
        ConfigModel model = OperateProvider.getInstance().getConfig();
        return new ChainedMap<String, String>().chain("body", model.payConfig.body);
    }

    @Override
    public void pay(final Activity activity, JSONObject data, final AlListener<PayStatus> listener) {
        beforePay();
        final String params = data.optString("params");

        // The Handler binds to the Looper of the thread that calls pay, so the listener runs on
        // that thread and not on the worker; the caller therefore needs a Looper.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_PAY_RESULT) {
                    AlResult<PayStatus> payResult = AliPayImpl.this.result((String) msg.obj);
                    // Only code 3 failures are reported, together with the request params and the
                    // failure message.
                    if (payResult.code() == 3) {
                        reportPayResult(payResult.code(), params, payResult.message());
                    }
                    listener.onFinished(payResult);
                }
                return false;
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                PayTask task = new PayTask(activity);
                AlLog.v("AliPay pay will start: %s", task.getVersion());
                // PayTask.pay blocks until Alipay returns, which is why it runs on a separate
                // thread instead of the caller's.
                String result = task.pay(params, true);
                AlLog.v("AliPay(%s) result: %s", task.getVersion(), result);
                handler.obtainMessage(MSG_PAY_RESULT, result).sendToTarget();
            }
        };

        new Thread(runnable).start();
    }

    @Override
    public boolean verify(JSONObject data) {
        JSONLint jsonLint = new JSONLint()
                .notEmpty("params")
                .notEmpty("order_id");
        return jsonLint.on(data);
    }

    public final AlResult<PayStatus> result(String paymentResult) {
        String KEY_STATUS = "resultStatus";
        int status = 0;
        // For example, "resultStatus={9000};memo={}" splits into entries, and the resultStatus
        // entry yields 9000. With no matching entry, status stays 0 and takes the default branch.
        // A non-numeric value between the braces makes parseInt throw.
        String[] stats = paymentResult.split(";");
        // the status code is the number between the braces of the resultStatus entry
        for (String state : stats) {
            if (state.startsWith(KEY_STATUS)) {
                status = Integer.parseInt(
                        state.substring(
                                state.indexOf("{") + 1,
                                state.lastIndexOf("}")
                        )
                );
            }
        }

        // 9000 maps to code 0 (success), 6001 to code 1 (cancelled), and 4000, 4001 and 6002 to
        // code 3 with success false. Any other status, including 0, maps to code 2 (processing)
        // with success true.
        switch (status) {
            case 9000:
                return toPayResult(new AlResult(0, true, Res.string("thee_ope_pay_status_success_details")));
            case 4000:
                return toPayResult(new AlResult(3, false, Res.string("thee_ope_pay_impl_ali_pay_system_abnormal")));
            case 6001:
                return toPayResult(new AlResult(1, false, Res.string("thee_ope_pay_status_cancelled_details")));
            case 4001:
                return toPayResult(new AlResult(3, false, Res.string("thee_ope_pay_status_failed_details_e_data")));
            case 6002:
                return toPayResult(new AlResult(3, false, Res.string("thee_network_error_normal")));
            default:
                return toPayResult(new AlResult(2, true, Res.string("thee_ope_pay_status_processing_details")));
        }
    }

    /**
     * The event name embeds the channel id, giving "pay.third.77.invoke_api".
     */
    public final void reportPayResult(int resultCode, String request, String resultDesc){
        new OpeExpReport()
                .event(String.format("pay.third.%s.invoke_api", channelId))
                .extra(request)
                .message(resultDesc)
                .code(resultCode)
                .report();
    }
}
