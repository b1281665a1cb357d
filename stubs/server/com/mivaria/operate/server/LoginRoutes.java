/*
 * Stand-in for the backend's account endpoints (part of StandInBackend): SMS codes (issued here,
 * kept per phone; phones listed as upstream get an upstream SMS to send instead), SMS, password,
 * test-account and token logins, the one-key service (China Telecom's codes, China Mobile's token
 * → number and token)
 * and the one-key login, the login behind a token, the game accounts of a user, logout and
 * client codes. Users come from stubs/server/login.json; an unknown phone that logs in by SMS
 * is registered. Tokens live while the backend runs.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginRoutes implements StandInBackend.Routes {
    /** The SMS code last issued per phone. */
    public static final Map<String, String> SMS_CODES = new ConcurrentHashMap<>();
    /** Login token → uid. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Account → the pass its last password login left. */
    public static final Map<String, String> PASSES = new ConcurrentHashMap<>();
    /** One-key service token → the number it was given for. */
    private static final Map<String, String> ONE_KEY = new ConcurrentHashMap<>();
    /** China Mobile tokens already exchanged. */
    private static final java.util.Set<String> CM_TOKENS = ConcurrentHashMap.newKeySet();
    private static JSONObject data;

    private static synchronized JSONObject data() throws IOException, JSONException {
        if (data == null) {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/login.json")), StandardCharsets.UTF_8));
        }
        return data;
    }

    /** A token for the uid, as a login elsewhere (the vending app) would have issued it. */
    public static String issueToken(StandInBackend backend, String uid) {
        String token = backend.randomText(24);
        TOKENS.put(token, uid);
        return token;
    }

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        String phone = form.getOrDefault("phone", "").trim();
        String token = form.getOrDefault("token", "");
        JSONObject user;
        switch (endpoint) {
            case "sms-code":
                if (phone.isEmpty()) {
                    fail(exchange, 1001, "请输入手机号");
                } else if (!phone.matches("1\\d{10}")) {
                    fail(exchange, 1001, "手机号格式不正确");
                } else {
                    String code = String.valueOf(java.util.concurrent.ThreadLocalRandom.current().nextInt(100000, 1000000));
                    SMS_CODES.put(phone, code);
                    System.out.println("[stand-in] SMS code for " + phone + ": " + code);
                    if (data().getJSONArray("upstream_phones").toString().contains("\"" + phone + "\"")) {
                        StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("type", "up")
                                .put("phone", data().getString("upstream_number")).put("body", code)
                                .put("message", "请用本机发送短信 " + code + " 到 " + data().getString("upstream_number"))));
                    } else {
                        StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("type", "down")
                                .put("countdown", data().getInt("countdown"))));
                    }
                }
                return true;
            case "login-sms": {
                String code = form.getOrDefault("code", "").trim();
                if (code.isEmpty()) {
                    fail(exchange, 1002, "请输入验证码");
                } else if (!code.equals(SMS_CODES.get(phone))) {
                    fail(exchange, 1002, "验证码错误");
                } else {
                    SMS_CODES.remove(phone);
                    user = find("users", "mobile", phone);
                    boolean register = user == null;
                    if (register) {
                        user = new JSONObject().put("uid", String.valueOf(20000 + Math.abs(phone.hashCode() % 10000)))
                                .put("mobile", phone).put("nick", "玩家" + phone.substring(7))
                                .put("accounts", new JSONArray().put(new JSONObject().put("account", "a" + phone).put("is_default", true)));
                        data().getJSONArray("users").put(user);
                    }
                    answerLogin(backend, exchange, user, register, null);
                }
                return true;
            }
            case "login-password": {
                String account = form.getOrDefault("account", "");
                String password = form.getOrDefault("password", "");
                if ("1".equals(form.get("is_test"))) {
                    JSONObject tester = find("test_users", "name", account);
                    if (tester == null || !tester.getString("password").equals(password)) {
                        fail(exchange, 1003, "测试账号或密码错误");
                    } else {
                        answerLogin(backend, exchange, new JSONObject().put("uid", tester.getString("uid")).put("nick", account)
                                .put("mobile", "").put("accounts", new JSONArray().put(new JSONObject().put("account", account))), false, null);
                    }
                    return true;
                }
                user = find("users", "mobile", account);
                if (user == null || !user.optString("password").equals(password)) {
                    fail(exchange, 1003, "账号或密码错误");
                } else {
                    String pass = backend.randomText(16);
                    PASSES.put(account, pass);
                    answerLogin(backend, exchange, user, false, pass);
                }
                return true;
            }
            case "login-token":
            case "login-info": {
                String uid = TOKENS.get(token);
                user = uid == null ? null : find("users", "uid", uid);
                if (user == null || ("login-token".equals(endpoint) && !uid.equals(form.get("uid")))) {
                    fail(exchange, 1004, "登录已失效，请重新登录");
                } else {
                    answerLogin(backend, exchange, user, false, null);
                }
                return true;
            }
            case "user-info":
            case "accounts": {
                String uid = TOKENS.get(token);
                user = uid == null ? null : find("users", "uid", uid);
                if (user == null) {
                    fail(exchange, 1004, "登录已失效，请重新登录");
                    return true;
                }
                JSONArray accounts = user.getJSONArray("accounts");
                JSONArray list = new JSONArray();
                JSONObject chosen = null;
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject a = accounts.getJSONObject(i);
                    JSONObject item = new JSONObject().put("account", a.getString("account"))
                            .put("token", "t_" + a.getString("account")).put("nick", a.optString("nick", a.getString("account")))
                            .put("is_default", a.optBoolean("is_default"));
                    list.put(item);
                    String wanted = form.getOrDefault("account", "");
                    if (wanted.isEmpty() ? a.optBoolean("is_default") : a.getString("account").equals(wanted)) {
                        chosen = item;
                    }
                }
                if ("accounts".equals(endpoint)) {
                    StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("accounts", list)));
                } else if (chosen == null) {
                    fail(exchange, 1005, "账号不存在");
                } else {
                    StandInBackend.answer(exchange, 200, StandInBackend.ok(chosen));
                }
                return true;
            }
            case "onekey-ct": {
                // The one-key service: the carrier's auth code carries the number and its access code.
                String[] auth = new String(java.util.Base64.getDecoder().decode(form.getOrDefault("authCode", "")),
                        StandardCharsets.UTF_8).split(":", 2);
                if (auth.length != 2 || !auth[1].equals(form.get("accessCode"))) {
                    fail(exchange, 1006, "一键登录校验失败");
                } else {
                    answerOneKey(backend, exchange, auth[0]);
                }
                return true;
            }
            case "onekey-cm": {
                // China Mobile's token carries the app id it was issued to and the number; it serves once.
                String[] auth = new String(java.util.Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(":", 3);
                String cmId = backend.data.getJSONObject("config").getJSONObject("one_key").getString("cm_id");
                if (auth.length != 3 || !auth[0].equals(cmId) || !auth[0].equals(form.get("app_key"))
                        || !auth[1].matches("1\\d{10}") || !CM_TOKENS.add(token)) {
                    fail(exchange, 1006, "一键登录校验失败");
                } else {
                    answerOneKey(backend, exchange, auth[1]);
                }
                return true;
            }
            case "login-onekey": {
                String mobile = ONE_KEY.remove(token);
                if (mobile == null || !mobile.equals(form.get("mobile"))) {
                    fail(exchange, 1006, "一键登录校验失败");
                    return true;
                }
                user = find("users", "mobile", mobile);
                boolean register = user == null;
                if (register) {
                    user = new JSONObject().put("uid", String.valueOf(20000 + Math.abs(mobile.hashCode() % 10000)))
                            .put("mobile", mobile).put("nick", "玩家" + mobile.substring(7))
                            .put("accounts", new JSONArray().put(new JSONObject().put("account", "a" + mobile).put("is_default", true)));
                    data().getJSONArray("users").put(user);
                }
                answerLogin(backend, exchange, user, register, null);
                return true;
            }
            case "logout":
                TOKENS.remove(token);
                StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject()));
                return true;
            case "client-code":
                if (!TOKENS.containsKey(token)) {
                    fail(exchange, 1004, "登录已失效，请重新登录");
                } else {
                    StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("code", backend.randomText(12))));
                }
                return true;
            default:
                return false;
        }
    }

    /** The one-key service's answer for a number the carrier vouched for: the number and a token for login-onekey. */
    private static void answerOneKey(StandInBackend backend, HttpExchange exchange, String mobile) throws IOException, JSONException {
        String oneKeyToken = backend.randomText(20);
        ONE_KEY.put(oneKeyToken, mobile);
        StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("mobile", mobile)
                .put("token", oneKeyToken).put("is_first_check", find("users", "mobile", mobile) == null)));
    }

    private static JSONObject find(String list, String key, String value) throws IOException, JSONException {
        JSONArray users = data().getJSONArray(list);
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString(key).equals(value)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static void fail(HttpExchange exchange, int code, String message) throws IOException, JSONException {
        StandInBackend.answer(exchange, 200, new JSONObject().put("code", code).put("message", message));
    }

    private static void answerLogin(StandInBackend backend, HttpExchange exchange, JSONObject user, boolean register,
                                    String pass) throws IOException, JSONException {
        String token = issueToken(backend, user.getString("uid"));
        JSONObject first = user.getJSONArray("accounts").getJSONObject(0);
        String mobile = user.optString("mobile");
        JSONObject result = new JSONObject().put("uid", user.getString("uid")).put("token", token).put("is_register", register)
                .put("account", new JSONObject().put("account", first.getString("account")).put("token", "t_" + first.getString("account")))
                .put("user", new JSONObject().put("nick", user.optString("nick"))
                        .put("mobile", mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile)
                        .put("encrypt_mobile", Integer.toHexString(mobile.hashCode())).put("avatar", "")
                        .put("has_set_password", user.has("password")))
                .put("anti", new JSONObject().put("is_real_name", true).put("id_card_status", 1).put("verify_status", 1))
                .put("server_serial", "s-" + user.getString("uid"));
        if (pass != null) {
            result.put("psw_hash", pass);
        }
        StandInBackend.answer(exchange, 200, StandInBackend.ok(result));
    }
}
