package com.mivaria.operate.report;

import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.network.Request;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's analytics events to the backend. An event is its id, the
 * {@link EventId.EventAttribute} values set at that moment and a timestamp ("time", ms), posted
 * as "event_id" and "params" (JSON text) beside the common parameters. Failures are only logged.
 */
public class EventReport {
    static final String API = "event-report";

    /** An event whose params the caller gives as JSON text (web pages, the implementation module). */
    public static void report(String eventId, String params) {
        long now = System.currentTimeMillis();
        JSONObject json;
        try {
            json = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            json.put("time", now);
        } catch (JSONException e) {
            // Text that is no JSON object is sent as it is under "extend".
            json = new ChainedJSON().put("extend", params).put("time", now).realObject();
        }
        post(API, eventId, json);
    }

    /** An event with the current attributes. */
    public static void reportEvent(String eventId) {
        reportWithAttributes(eventId, null, null);
    }

    /** A click in the login dialog or the vending app download dialog. */
    public static void reportClick() {
        reportWithAttributes(EventId.CLICK, null, null);
    }

    /** A tab click in the login dialog. */
    public static void reportLoginDialogClick() {
        reportWithAttributes(EventId.LOGIN_DIALOG_CLICK, null, null);
    }

    /** The vending app download dialog is shown. */
    public static void reportShow() {
        reportWithAttributes(EventId.SHOW, null, null);
    }

    /** A button of the update dialog is clicked. */
    public static void reportUpdateClick() {
        reportWithAttributes(EventId.UPDATE_CLICK, null, null);
    }

    /** The floating ball is clicked, which opens the user centre: its time is kept for the close event. */
    public static void reportBallClick() {
        EventId.EventAttribute.ballClickTime = System.currentTimeMillis();
        reportWithAttributes(EventId.BALL_CLICK, null, null);
    }

    /** The floating ball's red dot request has been handled. */
    public static void onRedDotFinished() {
        reportWithAttributes(EventId.RED_DOT_FINISHED, null, null);
    }

    /** The coupon popup's button is clicked. */
    public static void reportCouponGet() {
        reportWithAttributes(EventId.COUPON_GET, null, null);
    }

    /** The new coupon popup is shown. */
    public static void reportNewCouponShow() {
        reportWithAttributes(EventId.NEW_COUPON_SHOW, null, null);
    }

    /** A launch ad is shown; tokenMode tells the token (targeted) mode. */
    public static void reportStartupShow(boolean tokenMode) {
        reportWithAttributes(EventId.STARTUP_SHOW, "token_mode", tokenMode);
    }

    /** A launch ad is clicked. */
    public static void reportStartupClick(boolean tokenMode) {
        reportWithAttributes(EventId.STARTUP_CLICK, "token_mode", tokenMode);
    }

    /** The exit popup is shown. */
    public static void reportExitPopShow() {
        reportWithAttributes(EventId.EXIT_POP_SHOW, null, null);
    }

    /** A control of the exit popup is clicked. */
    public static void reportExitPopClick() {
        reportWithAttributes(EventId.EXIT_POP_CLICK, null, null);
    }

    private static void reportWithAttributes(String eventId, String key, Object value) {
        ChainedJSON params = EventId.EventAttribute.values();
        EventId.EventAttribute.clearClick();
        if (key != null) {
            params.put(key, value);
        }
        post(API, eventId, params.put("time", System.currentTimeMillis()).realObject());
    }

    /** Posts an event or exception report to BASE_URL + api. */
    static void post(final String api, final String eventId, JSONObject params) {
        Map<String, String> body = new HashMap<>(OperateProvider.getInstance().getCommonParams());
        body.put("event_id", eventId);
        body.put("params", params.toString());
        AlLog.v("[REPORT] %s %s: %s", api, eventId, params);
        Request.post().api(ApiProvider.BASE_URL + api).body(body).execute(result -> {
            if (!result.success()) {
                AlLog.e("[REPORT] %s %s failed: %s", api, eventId, result);
            }
        });
    }
}
