package com.mivaria.operate.im;

import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.support.AlLog;

class InstantMessage$3 implements OnSocketStateListener {
    public final InstantMessage val$instantMessage;

    public InstantMessage$3(final InstantMessage val$instantMessage) {
        this.val$instantMessage = val$instantMessage;
    }

    @Override
    public void onStateChanged(final State state) {
        AlLog.v("[IMM] socket state changed ****** %s", String.valueOf(state));
    }
}
