/*
 * Runs an Alipay payment. pay starts a PayTask on a new worker thread, and that thread posts the
 * raw result string back through a Handler created on the calling thread. The handler turns the
 * string into a PayStatus result with parseResult, reports code 3 outcomes through reportInvoke,
 * and then calls the listener.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

class AliPayImpl extends AbsPayImpl {

    /**
     * Message what value used for the pay result; the handler ignores any other value.
     */
    public static final int ALI_CODE = 1;

    @Override
    public void pay(final Activity activity, JSONObject data, final AlListener<PayStatus> listener) {
        beforePay();
        final String params = data.optString("params");
        // A Handler built without a Looper binds to the calling thread's Looper, so pay must be
        // called on a thread that has one, and the listener runs on that thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == ALI_CODE) {
                    AlResult<PayStatus> result = parseResult((String) msg.obj);
                    // Only code 3 results (network error, data error, system abnormal) are
                    // reported, with the order params attached as extra.
                    if (result.code() == 3) reportInvoke(result.code(), params, result.message());
                    listener.onFinished(result);
                }
                return false;
            }
        });

        // PayTask.pay blocks, so it runs off the main thread and posts its result back
        Thread payThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                AlLog.v("AliPay pay will start: %s", alipay.getVersion());
                String result = alipay.pay(params, true);
                AlLog.v("AliPay(%s) result: %s", alipay.getVersion(), result);
                handler.obtainMessage(ALI_CODE, result).sendToTarget();
            }
        });
        payThread.start();
    }

    /**
     * Reads items shaped like key={value} joined by semicolons. For example,
     * resultStatus={6001};memo={} yields 6001 and so code 1, cancelled. If resultStatus is
     * missing, 0 is kept and falls to the default case. A resultStatus item that has no braces, or
     * a non-integer value between them, throws.
     */
    public final AlResult<PayStatus> parseResult(String result) {
        String[] list = result.split(";");
        int resultStatus = 0;
        for (String item : list) {
            if (item.startsWith("resultStatus")) {
                String tmp = item.substring(item.indexOf("{") + 1, item.lastIndexOf("}"));
                resultStatus = Integer.parseInt(tmp);
            }
        }

        // Map Alipay's resultStatus to a pay status
        AlResult<PayStatus> status;
        // 9000 gives code 0 and 6001 gives code 1. 4000, 4001 and 6002 all give code 3 with
        // different messages. Any other value gives code 2 with the success flag set, so the pay
        // is treated as still processing, not failed.
        switch (resultStatus) {
            case 9000:
                status = new AlResult<>(0, true,
                        Res.string("thee_ope_pay_status_success_details"));
                break;
            case 6002:
                status = new AlResult<>(3, false,
                        Res.string("thee_network_error_normal"));
                break;
            case 6001:
                status = new AlResult<>(1, false,
                        Res.string("thee_ope_pay_status_cancelled_details"));
                break;
            case 4001:
                status = new AlResult<>(3, false,
                        Res.string("thee_ope_pay_status_failed_details_e_data"));
                break;
            case 4000:
                status = new AlResult<>(3, false,
                        Res.string("thee_ope_pay_impl_ali_pay_system_abnormal"));
                break;
            default:
                status = new AlResult<>(2, true,
                        Res.string("thee_ope_pay_status_processing_details"));
                break;
        }

        return toPayResult(status);
    }

    public final void reportInvoke(int code, String params, String message) {
        new OpeExpReport()
                .event(String.format("pay.third.%s.invoke_api", "77"))
                .extra(params)
                .message(message)
                .code(code)
                .report();
    }

    @Override
    public boolean verify(JSONObject data) {
        // Both params and order_id must be non-empty, though pay itself reads only params.
        return new JSONLint().notEmpty("params").notEmpty("order_id").on(data);
    }
}
