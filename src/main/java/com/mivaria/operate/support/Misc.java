/*
 * Turns a throwable into its printed stack trace, and turns an intent into JSON for logging.
 */
package com.mivaria.operate.support;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Misc {

    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** An intent's action, data, component and extras as JSON, for logs. */
    public static JSONObject toJSONObject(Intent intent) {
        JSONObject json = new JSONObject();
        if (intent == null) {
            // A null intent gives an empty object instead of null.
            return json;
        }
        // A JSONException stops the filling, and the object is returned with what was put so far.
        try {
            // JSONObject.put with a null value drops the key, so absent fields simply don't
            // appear.
            json.put("action", intent.getAction());
            json.put("data", intent.getDataString());
            json.put("package", intent.getPackage());
            json.put("component", intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                JSONObject e = new JSONObject();
                for (String key : extras.keySet()) {
                    // Each extra is stored as String.valueOf its value, so a null extra reads
                    // "null" and a nested object uses its toString.
                    e.put(key, String.valueOf(extras.get(key)));
                }
                json.put("extras", e);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
