package com.mivaria.operate.account.onekey.cm;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.mivaria.operate.account.onekey.report.Event;

import org.json.JSONObject;

/**
 * 调用预登陆接口的回调，记录预登陆状态后转交给下一个监听
 */
class PreLoginStatusCallback implements GenTokenListener {

    private final CmPreLoginStatusProvider owner;
    private final Event event;
    private final GenTokenListener listener;

    public PreLoginStatusCallback(CmPreLoginStatusProvider owner, Event event, GenTokenListener listener) {
        this.owner = owner;
        this.event = event;
        this.listener = listener;
    }

    @Override
    public void onGetTokenComplete(int code, JSONObject json) {
        // Status is written before delegation, so the next listener's reads of owner.status see
        // this response; the event is reported only on success.
        owner.status = CmPreLoginStatus.fromJson(json);
        if (owner.status.isSuccess()) {
            event.report();
        }
        // Delegation happens on success and failure alike, with the original code and JSON.
        listener.onGetTokenComplete(code, json);
    }

}
