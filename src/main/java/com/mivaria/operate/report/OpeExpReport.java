package com.mivaria.operate.report;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.support.ChainedJSON;
import com.mivaria.operate.support.Misc;

/**
 * A report of a failure (an exception or an error code) to the backend, built in a chain and
 * sent by {@link #report()} like an event: the event name as "event_id", the rest (with the time)
 * as "params" JSON text, to "exception-report". Failures to send are only logged.
 */
public class OpeExpReport {
    static final String API = "exception-report";

    private String event;
    private final ChainedJSON params = new ChainedJSON();

    /** The failure's name, e.g. "operate.action.launch_app". */
    public OpeExpReport event(String event) {
        this.event = event;
        return this;
    }

    /** The intent that failed (or came back). */
    public OpeExpReport intent(Intent intent) {
        params.put("intent", Misc.toJSONObject(intent));
        return this;
    }

    /** The exception, with its stack trace. */
    public OpeExpReport exception(Throwable e) {
        params.put("exception", e == null ? null : Misc.toString(e));
        return this;
    }

    /** The page (activity or fragment class name) where it happened. */
    public OpeExpReport page(String page) {
        params.put("page", page);
        return this;
    }

    /** The page given as the activity where it happened. */
    public OpeExpReport activity(Activity activity) {
        return page(activity == null ? null : activity.getClass().getSimpleName());
    }

    public OpeExpReport code(int code) {
        params.put("code", code);
        return this;
    }

    public OpeExpReport message(String message) {
        params.put("message", message);
        return this;
    }

    /** A named detail. */
    public OpeExpReport extra(String key, String value) {
        params.put(key, value);
        return this;
    }

    /** A free detail, sent as text under "extra". */
    public OpeExpReport extra(Object value) {
        return extra("extra", String.valueOf(value));
    }

    public void report() {
        EventReport.post(API, event, params.put("time", System.currentTimeMillis()).realObject());
    }
}
