package com.mivaria.operate.im.port.spi;

import com.mivaria.operate.im.port.api.PushResult;

import java.util.List;

/** Hears the messages the chat service pushed to the user, on the main thread. */
public interface OnMessageReceiverListener {
    void onMessageReceived(List<PushResult> results);
}
