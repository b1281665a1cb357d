/*
 * Wraps an org.json JSONObject so that puts chain and a JSONException is logged instead of thrown.
 * realObject exposes the wrapped object itself, so changes made through either are shared.
 */
package com.mivaria.operate.support;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A JSONObject whose put chains and throws no checked exception.
 */
public class ChainedJSON {
    private final JSONObject json;

    public ChainedJSON() {
        json = new JSONObject();
    }

    public ChainedJSON(Map<String, String> map) {
        json = new JSONObject(map);
    }

    /** Parses the text; an unreadable text gives an empty object. */
    public ChainedJSON(String text) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public ChainedJSON put(String key, Object value) {
        try {
            // A null value removes the key, as JSONObject.put does.
            json.put(key, value);
        } catch (JSONException e) {
            AlLog.e(e, "put %s", key);
        }
        return this;
    }

    public JSONObject realObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
