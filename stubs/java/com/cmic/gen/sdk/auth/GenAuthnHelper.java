/*
 * Stand-in for the China Mobile auth SDK (a carrier sign-in service that can't be had here).
 * Pre-login reads the SIM's own number (the carrier's network would know it) and answers it
 * masked; login opens the auth page (view.GenLoginAuthActivity) and, when the player logs in
 * there, answers a one-time token that carries the app id and the number for the app's server.
 * Answers are JSON: {"resultCode":"103000","desc":..,..}; any other resultCode is an error
 * (103119 unknown app, 200027 no mobile number, 200020 the player cancelled).
 */
package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.cmic.gen.sdk.view.GenLoginClickListener;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class GenAuthnHelper {
    private static final GenAuthnHelper INSTANCE = new GenAuthnHelper();

    private Context context;
    private String appId;
    /** The number of the last pre-login; a token uses it up. */
    private String number;
    private GenAuthThemeConfig theme = new GenAuthThemeConfig.Builder().build();
    private GenLoginPageInListener pageInListener;
    private GenTokenListener tokenListener;
    private Activity page;

    public static GenAuthnHelper getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            answer(listener, 103119, "appid不存在", null, null);
            return;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String line = manager == null ? null : manager.getLine1Number();
        if (line == null || !line.matches("1\\d{10}")) {
            answer(listener, 200027, "未开启数据网络", null, null);
            return;
        }
        this.appId = appId;
        number = line;
        answer(listener, 103000, "true", "securityphone", maskedNumber());
    }

    public void setPageInListener(GenLoginPageInListener listener) {
        pageInListener = listener;
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
        theme = config;
    }

    /** Opens the auth page for the number of the last pre-login; the listener hears its token. */
    public void loginAuth(String appId, String appKey, GenTokenListener listener) {
        tokenListener = listener;
        if (number == null || !appId.equals(this.appId) || TextUtils.isEmpty(appKey)) {
            answer(listener, 200027, "未开启数据网络", null, null);
            return;
        }
        context.startActivity(new Intent(context, GenLoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    /** The auth page is being created: it shows with the theme set by now. */
    public GenAuthThemeConfig attach(Activity page) {
        this.page = page;
        return theme;
    }

    public void pageIn() {
        if (pageInListener != null) {
            pageInListener.onLoginPageInComplete("200087", json(200087, "授权页已拉起", null, null));
        }
    }

    public String maskedNumber() {
        return number == null ? "" : number.substring(0, 3) + "****" + number.substring(7);
    }

    /** The player logged in on the page: the number is answered with a one-time token. */
    public void authorize(Context page) {
        GenLoginClickListener click = theme.clickListener;
        if (click != null) {
            click.onLoginClickStart(page, new JSONObject());
        }
        String token = null;
        if (number != null) {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            token = Base64.encodeToString((appId + ":" + number + ":" + Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
            number = null;
        }
        if (click != null) {
            click.onLoginClickComplete(page, new JSONObject());
        }
        if (token == null) {
            answer(tokenListener, 200027, "未开启数据网络", null, null);
        } else {
            answer(tokenListener, 103000, "success", "token", token);
        }
    }

    /** The player left the page. */
    public void cancel() {
        answer(tokenListener, 200020, "用户取消登录", null, null);
    }

    private static void answer(GenTokenListener listener, int code, String desc, String key, String value) {
        listener.onGetTokenComplete(code, json(code, desc, key, value));
    }

    private static JSONObject json(int code, String desc, String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("resultCode", String.valueOf(code)).put("desc", desc);
            if (key != null) {
                json.put(key, value);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
