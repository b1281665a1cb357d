package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.State;

/** Hears each change of the chat connection's state, on the main thread. */
public interface OnSocketStateListener {
    void onStateChanged(State state);
}
