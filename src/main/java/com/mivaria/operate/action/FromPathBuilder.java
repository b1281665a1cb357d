package com.mivaria.operate.action;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Builds the "from path" that the vending app gets as intent_external_trace: the path segments
 * the user came through, joined by "/", with the query arguments given on the way
 * ("exit_pop/btn?name=...").
 */
public class FromPathBuilder {
    private final StringBuilder path = new StringBuilder();
    private final Uri.Builder query = new Uri.Builder();
    private boolean hasQuery;

    public FromPathBuilder append(String segment) {
        if (!TextUtils.isEmpty(segment)) {
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(segment);
        }
        return this;
    }

    /** Appends the segment and the query argument key=value (skipped when the key is empty). */
    public FromPathBuilder appendWithArgs(String segment, String key, String value) {
        append(segment);
        if (!TextUtils.isEmpty(key)) {
            query.appendQueryParameter(key, value == null ? "" : value);
            hasQuery = true;
        }
        return this;
    }

    public String build() {
        return hasQuery ? path + "?" + query.build().getEncodedQuery() : path.toString();
    }
}
