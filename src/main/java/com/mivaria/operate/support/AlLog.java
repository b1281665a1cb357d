/*
 * Writes the SDK's log lines under one tag and formats printf-style arguments. Verbose and debug
 * lines depend on the debuggable option, which is read on each call, so switching it on later
 * takes effect at once.
 */
package com.mivaria.operate.support;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The SDK's log: verbose and debug lines only while debuggable, errors always.
 */
public class AlLog {
    public static final String TAG = "TheeOperate";

    public static boolean debuggable() {
        return AlContext.options().debuggable;
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // With no arguments the text is logged as is, so a literal percent sign in it needs no
        // escaping.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A format that does not fit its arguments logs the raw format instead of throwing.
            return format;
        }
    }

    public static void v(String format, Object... args) {
        if (debuggable()) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (debuggable()) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void e(Throwable e, String format, Object... args) {
        Log.e(TAG, format(format, args), e);
    }

    /**
     * Despite the name, wtf writes at warning level.
     */
    public static void wtf(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void wtf(Throwable e, String format, Object... args) {
        Log.w(TAG, format(format, args), e);
    }
}
