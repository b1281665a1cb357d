/*
 * Stand-in for the backend's billing (the operator's order and payment server, which can't be
 * had here): places orders and answers their status. No payment ever reaches it, so every order
 * stays unpaid; only a test may mark one paid (setPaid). Rules come from stubs/server/payments.json.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentsRoutes implements StandInBackend.Routes {
    static final int UNPAID = 0;
    static final int PAID = 1;

    /** order id → {channel, amount, order_status, channel_result}; one backend per JVM. */
    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1000);
    private final Set<String> challenged = ConcurrentHashMap.newKeySet();
    private final JSONObject rules;

    public PaymentsRoutes() throws IOException, JSONException {
        rules = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/payments.json")), StandardCharsets.UTF_8));
    }

    /** Test code only: the order was paid, as the channel would tell the billing server. */
    public static void setPaid(String orderId, String channelResult) throws JSONException {
        JSONObject order = ORDERS.get(orderId);
        if (order != null) {
            order.put("order_status", PAID).put("channel_result", channelResult);
        }
    }

    /** The id of the order placed last, null before any. */
    public static String lastOrderId() {
        String last = null;
        for (String id : ORDERS.keySet()) {
            if (last == null || id.compareTo(last) > 0) {
                last = id;
            }
        }
        return last;
    }

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        switch (endpoint) {
            case "trade-placeOrder":
                StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject()
                        .put("sdk", placeOrder(backend, form).toString())));
                return true;
            case "trade-queryOrder": {
                JSONObject order = ORDERS.get(String.valueOf(form.get("order_id")));
                if (order == null) {
                    StandInBackend.answer(exchange, 200, new JSONObject().put("code", 4004).put("message", "没有这个订单"));
                } else {
                    StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject()
                            .put("order_id", form.get("order_id"))
                            .put("order_status", order.getInt("order_status"))
                            .put("channel_result", order.getString("channel_result"))));
                }
                return true;
            }
            case "pay-cashier":
            case "pay-aga-rules":
                StandInBackend.answer(exchange, 200, "<html><body>" + endpoint + "</body></html>");
                return true;
            default:
                return false;
        }
    }

    /** The inner answer: {code: 200 | 8991 | 9000 | 4001 | 4002, data: JSON text, msg}. */
    private JSONObject placeOrder(StandInBackend backend, Map<String, String> form) throws JSONException {
        BigDecimal amount;
        try {
            String pay = form.get("pay_money");
            amount = new BigDecimal(pay != null && !pay.isEmpty() ? pay : form.get("money"));
        } catch (RuntimeException e) {
            return new JSONObject().put("code", 4001).put("data", "{}").put("msg", "订单金额有误");
        }
        JSONArray agaRoles = rules.getJSONArray("aga_role_ids");
        for (int i = 0; i < agaRoles.length(); i++) {
            if (agaRoles.getString(i).equals(form.get("role_id"))) {
                String block = rules.getJSONObject("aga_block").toString().replace("{base}", backend.baseUrl());
                return new JSONObject().put("code", 9000).put("data", block).put("msg", "防沉迷限制");
            }
        }
        if (amount.signum() < 0) {
            return new JSONObject().put("code", 4001).put("data", "{}").put("msg", "订单金额有误");
        }
        if (amount.compareTo(new BigDecimal(rules.getString("max_amount"))) > 0) {
            return new JSONObject().put("code", 4002).put("data", "{}").put("msg", "单笔充值金额超出限制");
        }
        String mark = String.valueOf(form.get("mark"));
        if (amount.compareTo(new BigDecimal(rules.getString("captcha_amount"))) >= 0 && challenged.add(mark)) {
            return new JSONObject().put("code", 8991).put("data", "{}").put("msg", "请先完成安全验证");
        }
        String orderId = "P" + SEQUENCE.incrementAndGet();
        String channel = String.valueOf(form.get("channel"));
        ORDERS.put(orderId, new JSONObject().put("channel", channel).put("amount", amount.toPlainString())
                .put("order_status", UNPAID).put("channel_result", ""));
        JSONObject data = new JSONObject().put("order_id", orderId);
        if ("77".equals(channel)) {
            data.put("params", "app_id=" + rules.getString("alipay_app_id") + "&out_trade_no=" + orderId
                    + "&total_amount=" + amount.toPlainString() + "&subject=" + form.get("commodity")
                    + "&body=" + form.get("body"));
        } else {
            data.put("url", "weixin://wap/pay?prepayid=" + orderId);
        }
        return new JSONObject().put("code", 200).put("data", data.toString()).put("msg", "ok");
    }
}
