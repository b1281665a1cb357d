/*
 * Popup driven by a MultiAppWindowManager: when needShow is 1 it opens the window and finishes
 * once the window reports back, whatever the result value; otherwise it finishes at once so the
 * queue moves on; discard() closes the window.
 */
package com.mivaria.operate.impl.message.multiapp;

import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

public class MultiAppMessage extends MessageModel {
    public final MultiAppWindowManager windowManager;
    public MultiAppMessage(int index, JSONObject data) {
        super(index, data);
        windowManager = new MultiAppWindowManager();
    }

    @Override
    public void consume(MessageModel m) {
        AlLog.v("[MSG] consuming one: %s", System.currentTimeMillis());
        if (isNeedShow()) {
            windowManager.show(result -> finish());
        } else {
            finish();
        }
    }

    @Override
    public void discard() {
        windowManager.dismiss();
    }
}
