package com.mivaria.operate.support;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The application context and the process-wide options of the SDK, set once at init.
 */
public class AlContext {
    private static Context appContext;
    private static final Options options = new Options();

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context appContext() {
        return appContext;
    }

    public static Options options() {
        return options;
    }

    public static class Options {
        public boolean debuggable;
        public int startInAnim = android.R.anim.fade_in;
        public int startOutAnim = android.R.anim.fade_out;
        private final String userAgent = "TheeOperate/1.11.1 (Android)";
        /** Run on the main thread when the backend answers 401: the session token has expired. */
        public Runnable tokenExpiredListener;
        /** Headers sent with every request. */
        private final Map<String, String> headers = new HashMap<>();

        public synchronized Options header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public synchronized Map<String, String> headers() {
            return new HashMap<>(headers);
        }

        public String userAgent() {
            return userAgent;
        }
    }
}
