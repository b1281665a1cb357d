package com.mivaria.operate.report;

import com.mivaria.operate.support.AlLog;

/**
 * The SDK's event log: a tagged verbose line in debuggable runs.
 */
public class LogEvent {

    public static void log(String format, Object... args) {
        AlLog.v("[EVENT] " + format, args);
    }
}
