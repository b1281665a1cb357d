package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The ids that the vending app hands the game (e.g. "run_type", "hostPackageName"), as a JSON
 * object of strings kept in the SDK's preferences.
 */
public class VendingIdsProvider {
    public static final String IDS_PREF_KEY = "KEY_VENDING_IDS";

    private String idsJson = "";
    private final Map<String, String> ids = new HashMap<>();

    public void init() {
        parse(SdkPreference.get(IDS_PREF_KEY, ""));
    }

    public Map<String, String> getIds() {
        return ids;
    }

    /** The ids as the JSON text they came in, null when there are none. */
    public String getIdsInApk() {
        return TextUtils.isEmpty(idsJson) ? null : idsJson;
    }

    /** Replaces the ids with the given JSON text and keeps it. */
    public void update(String json) {
        SdkPreference.set(IDS_PREF_KEY, json == null ? "" : json);
        parse(json);
    }

    private void parse(String json) {
        ids.clear();
        idsJson = "";
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                ids.put(key, object.optString(key));
            }
            idsJson = json;
        } catch (JSONException ignored) {
        }
    }
}
