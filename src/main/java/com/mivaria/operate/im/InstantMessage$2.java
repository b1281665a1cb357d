package com.mivaria.operate.im;

import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.support.AlLog;

import java.util.Iterator;
import java.util.List;

class InstantMessage$2 implements OnMessageReceiverListener {
    public final InstantMessage val$instantMessage;

    public InstantMessage$2(final InstantMessage val$instantMessage) {
        this.val$instantMessage = val$instantMessage;
    }

    @Override
    public void onMessageReceived(final List<PushResult> imPushResultList) {
        Iterator<PushResult> iterator = imPushResultList.iterator();
        while(iterator.hasNext()) {
            AlLog.v("[IMM] new message received >>>>>> %s", iterator.next());
        }
    }
}
