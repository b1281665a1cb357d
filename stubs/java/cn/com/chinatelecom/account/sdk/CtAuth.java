/*
 * Stand-in for the China Telecom account SDK (a carrier sign-in service that can't be had here).
 * Pre-login reads the SIM's own number (the carrier's network would know it) and answers the
 * masked number with a fresh access code; the auth page (ui.AuthActivity) shows it and, when the
 * player logs in, answers the access code with an auth code that carries the number for the app's
 * server. Answers are JSON texts: {"result":0,"msg":..,"data":{..}}; a non-zero result is an error.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();

    private Context context;
    private String appId;
    private String number;
    private String accessCode;
    private AuthActivity page;
    private AuthPageConfig pageConfig;
    private AuthViewConfig viewConfig;
    private ResultListener authListener;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, boolean debug) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public void requestPreLogin(ResultListener listener) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String line = manager == null ? null : manager.getLine1Number();
        if (appId == null || line == null || !line.matches("1\\d{10}")) {
            listener.onResult(answer(80005, "no mobile network number", null));
            return;
        }
        number = line;
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        accessCode = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
        listener.onResult(answer(0, "success", data().put("number", number.substring(0, 3) + "****" + number.substring(7))
                .put("accessCode", accessCode)));
    }

    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        this.pageConfig = pageConfig;
        this.viewConfig = viewConfig;
        this.authListener = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class));
    }

    public AuthPageConfig pageConfig() {
        return pageConfig;
    }

    public AuthViewConfig viewConfig() {
        return viewConfig;
    }

    public void finishAuthActivity() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    public void attach(AuthActivity page) {
        this.page = page;
    }

    /** The masked number the page shows. */
    public String maskedNumber() {
        return number == null ? "" : number.substring(0, 3) + "****" + number.substring(7);
    }

    /** The player logged in on the page: the access code is answered with an auth code. */
    public void authorize() {
        if (accessCode == null) {
            authListener.onResult(answer(80200, "pre-login expired", null));
            return;
        }
        String authCode = Base64.encodeToString((number + ":" + accessCode).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String code = accessCode;
        accessCode = null;
        authListener.onResult(answer(0, "success", data().put("accessCode", code).put("authCode", authCode)));
    }

    /** The player left the page. */
    public void cancel() {
        authListener.onResult(answer(80200, "user cancelled", null));
    }

    private static Data data() {
        return new Data();
    }

    private static String answer(int result, String msg, Data data) {
        try {
            JSONObject json = new JSONObject().put("result", result).put("msg", msg);
            if (data != null) {
                json.put("data", data.json);
            }
            return json.toString();
        } catch (JSONException e) {
            return "{\"result\":-1}";
        }
    }

    private static class Data {
        final JSONObject json = new JSONObject();

        Data put(String key, String value) {
            try {
                json.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }
    }
}
