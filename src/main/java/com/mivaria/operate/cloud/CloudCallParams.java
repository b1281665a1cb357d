package com.mivaria.operate.cloud;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a call that the vending app runs for a cloud device (the route call of
 * {@link CloudActionCaller}), sent as the call's extras.
 */
public class CloudCallParams {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public CloudCallParams put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /** The extras: numbers and booleans as they are, everything else as text. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                bundle.putString(entry.getKey(), value == null ? null : String.valueOf(value));
            }
        }
        return bundle;
    }
}
