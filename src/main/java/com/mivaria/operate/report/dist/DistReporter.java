package com.mivaria.operate.report.dist;

import android.app.Activity;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the backend of the distribution channels' conversions: the app's activation once the
 * ids are collected at start, and each paid order. The common parameters carry the device and
 * distribution ids; "event" is "activate" or "pay". Failures are only logged.
 */
public class DistReporter {
    static final String API = "dist-report";

    /** The app has started and its distribution ids are known. */
    public static void report(Activity activity) {
        post("activate", new HashMap<>());
    }

    /** A payment of the order ended with the code (0 paid). */
    public static void report(OrderModel order, int code) {
        Map<String, String> fields = new HashMap<>();
        fields.put("order_id", order.getOrderId());
        fields.put("union_id", order.getUnionId());
        fields.put("channel", order.getChannel());
        fields.put("money", order.params.get("money"));
        fields.put("code", String.valueOf(code));
        post("pay", fields);
    }

    static void post(final String event, Map<String, String> fields) {
        Map<String, String> body = new HashMap<>(OperateProvider.getInstance().getCommonParams());
        body.putAll(fields);
        body.put("event", event);
        AlLog.v("[DIST] report %s: %s", event, fields);
        Request.post().api(ApiProvider.BASE_URL + API).body(body).execute(result -> {
            if (!result.success()) {
                AlLog.e("[DIST] report %s failed: %s", event, result);
            }
        });
    }
}
