package com.mivaria.operate.im.port.api;

/**
 * The chat service environment. Its address ("host:port") is the app's manifest meta-data named by
 * {@link #addressKey}.
 */
public enum Env {
    ONLINE(0, "THEE_OPERATE_IM_ADDRESS");

    private final int value;
    public final String addressKey;

    Env(int value, String addressKey) {
        this.value = value;
        this.addressKey = addressKey;
    }

    public int value() {
        return value;
    }

    /** The environment with this value, ONLINE for an unknown one. */
    public static Env valueOf(int value) {
        for (Env env : values()) {
            if (env.value == value) {
                return env;
            }
        }
        return ONLINE;
    }
}
