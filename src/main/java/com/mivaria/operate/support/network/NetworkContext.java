package com.mivaria.operate.support.network;

import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide network state: the domain recovery that pages feed with what they saw of each
 * domain and ask for the address to use instead of a failing one.
 */
public class NetworkContext {
    private static final Recovery RECOVERY = new Recovery();

    public static Recovery recovery() {
        return RECOVERY;
    }

    /**
     * Remembers the last HTTP result reported for each domain. A URL whose domain last failed is
     * looked up as the same URL on the domain that most recently answered well.
     */
    public static class Recovery {
        /** Domain to whether its last reported answer was good, in report order. */
        private final Map<String, Boolean> domains = new LinkedHashMap<>();

        /** Records a domain's HTTP result (a status code; 2xx and 3xx count as working). */
        public synchronized void reportHttp(String domain, int result) {
            if (TextUtils.isEmpty(domain)) {
                return;
            }
            String host = hostOf(domain);
            domains.remove(host);
            domains.put(host, result >= 200 && result < 400);
        }

        /** The URL to load for {@code url}: on a working domain when its own domain failed. */
        public synchronized String lookup(String url) {
            if (TextUtils.isEmpty(url)) {
                return url;
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null || !Boolean.FALSE.equals(domains.get(host))) {
                return url;
            }
            String working = null;
            for (Map.Entry<String, Boolean> entry : domains.entrySet()) {
                if (entry.getValue()) {
                    working = entry.getKey();
                }
            }
            if (working == null) {
                return url;
            }
            String authority = uri.getPort() == -1 ? working : working + ":" + uri.getPort();
            return uri.buildUpon().encodedAuthority(authority).build().toString();
        }

        private static String hostOf(String domain) {
            String host = domain.contains("://") ? Uri.parse(domain).getHost() : domain;
            return host == null ? domain : host;
        }
    }
}
