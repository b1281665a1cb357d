/*
 * Stand-in for the backend's floating-ball endpoints (the operator's server, which can't be had
 * here): the red dot ("red-dot"), the customer-service page ("conf" with func=customer) and the
 * two web pages these name ("user-center", "customer-page"). Data: stubs/server/fab.json.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FabRoutes implements StandInBackend.Routes {
    /** stubs/server/fab.json. */
    public final JSONObject data;
    /** How often each user token was sent the red dot. */
    private final Map<String, Integer> redDotCounts = new ConcurrentHashMap<>();

    public FabRoutes() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/fab.json")), StandardCharsets.UTF_8));
    }

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        switch (endpoint) {
            case "red-dot": {
                // Without a user token there is no dot.
                String token = form.getOrDefault("token", "");
                if (token.isEmpty()) {
                    StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("enabled", false)));
                    return true;
                }
                int count = redDotCounts.merge(token, 1, Integer::sum);
                JSONObject dot = new JSONObject(data.getJSONObject("red_dot").toString()).put("count", count);
                StandInBackend.answer(exchange, 200, StandInBackend.ok(dot));
                return true;
            }
            case "conf": {
                if (!"customer".equals(form.get("func"))) {
                    return false;
                }
                JSONObject customer = new JSONObject(data.getJSONObject("customer").toString());
                String page = customer.getBoolean("customer_service") ? "customer-page" : "feedback-page";
                customer.put("url", backend.baseUrl() + page + "?tab=" + form.getOrDefault("select_account_tab", "0"));
                StandInBackend.answer(exchange, 200, StandInBackend.ok(customer));
                return true;
            }
            case "user-center":
                page(exchange, "<html><head><title>用户中心</title></head><body>"
                        + "<button onclick=\"fabNativeApi.hideWindow()\">关闭</button>"
                        + "<button onclick=\"fabNativeApi.invoke(JSON.stringify({name:'openCoupPop',"
                        + "args:{coupons:[{title:'新手礼包',code:'WELCOME'}]}}))\">兑换码</button>"
                        + "<button onclick=\"basicNativeApi.serviceClick()\">客服</button>"
                        + "<button onclick=\"fabNativeApi.logoutClick()\">退出登录</button>"
                        + "<script>window.fabJsApi={networkChange:function(s){},onRecharge:function(){},"
                        + "onBackKeyEvent:function(){fabNativeApi.goBack()},onBackPressed:function(){fabNativeApi.goBack()},"
                        + "onUserChange:function(){}};fabNativeApi.hidePlaceholder();</script></body></html>");
                return true;
            case "customer-page":
            case "feedback-page":
                page(exchange, "<html><head><title>客服</title></head><body><p>客服</p></body></html>");
                return true;
            default:
                return false;
        }
    }

    private static void page(HttpExchange exchange, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
