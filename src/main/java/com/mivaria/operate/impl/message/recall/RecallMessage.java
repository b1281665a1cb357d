/*
 * Shows a recall privilege dialog as one queued popup. The constructor builds a RecallBannerModel
 * and the dialog from the message JSON and records when that happened. consume() shows the dialog
 * with the milliseconds since then and finishes when it closes. With no uid it finishes at once.
 * If JSON parsing fails, privilegeDialog stays null, and the resulting throw in consume() is
 * turned into finish() by MessageModel.start().
 */
package com.mivaria.operate.impl.message.recall;

import android.os.SystemClock;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.message.MessageModel;
import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RecallMessage extends MessageModel {
    public RecallBannerDialog privilegeDialog;
    public long startTime;
    public RecallMessage(int index, JSONObject data) {
        super(index, data);
        if (data != null) {
            try {
                RecallBannerModel model = RecallBannerModel.fromJson(data);
                privilegeDialog = new RecallBannerDialog(DLLImplApk.singleton().getProvider().gameActivity(), model);
                // uptimeMillis counts time since boot and ignores wall-clock changes, so the later
                // subtraction measures real time waiting in the queue.
                startTime = SystemClock.uptimeMillis();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void consume(MessageModel m) {
        // Covers the popup delay and any time spent waiting behind earlier messages.
        long timer = SystemClock.uptimeMillis() - startTime;
        AlLog.v("[MSG] consuming three: %s", System.currentTimeMillis());
        if (DLLImplApk.singleton().getProvider().getUid() == null) {
            finish();
        } else {
            privilegeDialog.show(timer + 1);
            // Set after show(); dismissing the dialog finishes the message and lets the controller
            // start the next one.
            privilegeDialog.setOnDismissListener(dialog -> {
                finish();
            });
        }
    }

    @Override
    public void discard() {
        // Dismisses only a dialog that exists and is showing.
        if (privilegeDialog != null && privilegeDialog.isShowing()) {
            privilegeDialog.dismiss();
        }
    }
}
