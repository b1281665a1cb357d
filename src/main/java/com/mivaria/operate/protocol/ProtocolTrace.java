package com.mivaria.operate.protocol;

import com.mivaria.operate.support.persist.PublicSetting;

/**
 * Whether protocol tracing is on for testers (public setting "sdk_protocol_trace").
 */
public class ProtocolTrace {
    public static final String TRACE_KEY = "sdk_protocol_trace";

    public static boolean isEnabled() {
        return PublicSetting.get(TRACE_KEY, false);
    }
}
