package com.mivaria.operate.support.download;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the one {@link UrlProjection} of each URL for the process, so every caller sees the
 * same download state.
 */
public class WebkitDownloader {
    private static final Map<String, UrlProjection> PROJECTIONS = new HashMap<>();

    public static synchronized UrlProjection getProjection(String url) {
        String key = url == null ? "" : url;
        UrlProjection projection = PROJECTIONS.get(key);
        if (projection == null) {
            projection = new UrlProjection(key);
            PROJECTIONS.put(key, projection);
        }
        return projection;
    }
}
