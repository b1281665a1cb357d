package com.mivaria.operate.account.onekey.api;

import android.content.Context;

/** How the one-key login runs: debug logs, and the app's context. */
public class Options {
    boolean debug;
    Context context;

    public Options debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Options context(Context context) {
        this.context = context;
        return this;
    }
}
