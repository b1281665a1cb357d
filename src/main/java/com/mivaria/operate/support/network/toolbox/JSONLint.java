package com.mivaria.operate.support.network.toolbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a JSON object against a few rules: {@code new JSONLint().same(0, "code").notEmpty("result").on(json)}.
 */
public class JSONLint {
    private interface Rule {
        boolean test(JSONObject json);
    }

    private final List<Rule> rules = new ArrayList<>();

    /** The key holds the number {@code value}. */
    public JSONLint same(final int value, final String key) {
        rules.add(json -> {
            Object found = json.opt(key);
            if (found instanceof Number) {
                return ((Number) found).doubleValue() == value;
            }
            return found instanceof String && String.valueOf(value).equals(((String) found).trim());
        });
        return this;
    }

    /** The key holds something that is not null, not "" and not an empty object or array. */
    public JSONLint notEmpty(final String key) {
        rules.add(json -> {
            Object found = json.opt(key);
            if (found == null || found == JSONObject.NULL) {
                return false;
            }
            if (found instanceof String) {
                return !((String) found).isEmpty();
            }
            if (found instanceof JSONObject) {
                return ((JSONObject) found).length() > 0;
            }
            if (found instanceof JSONArray) {
                return ((JSONArray) found).length() > 0;
            }
            return true;
        });
        return this;
    }

    /** True when the object is there and passes every rule. */
    public boolean on(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Rule rule : rules) {
            if (!rule.test(json)) {
                return false;
            }
        }
        return true;
    }
}
