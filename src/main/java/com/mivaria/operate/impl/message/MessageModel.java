/*
 * Base for a queued popup, holding its queue index, the raw JSON, a status that moves from PENDING
 * through READY and RUNNING to FINISHED, and a completion callback. start() stores the callback
 * and calls the subclass's consume(). The subclass calls finish() when the popup is done, which
 * runs the callback once, and a throw from consume() counts as finished so the queue keeps moving.
 */
package com.mivaria.operate.impl.message;

import org.json.JSONObject;

public abstract class MessageModel {
    public static final int STATUS_PENDING = 0, STATUS_READY = 1, STATUS_RUNNING = 2, STATUS_FINISHED = 3;
    public int index;
    public int status;
    public Runnable onFinish;
    public JSONObject data;

    public MessageModel(int index, JSONObject data) {
        super();
        this.index = index;
        this.data = data;
        status = STATUS_PENDING;
    }

    public abstract void consume(MessageModel m);
    public abstract void discard();

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isNeedShow() {
        // needShow must be exactly 1; a missing key reads as 0 and gives false.
        return data.optInt("needShow", 0) == 1;
    }

    public void finish() {
        this.status = STATUS_FINISHED;
        if (onFinish != null) {
            onFinish.run();
            // Cleared after running, so a second finish() cannot advance the controller's queue
            // twice.
            onFinish = null;
        }
    }

    @Override
    public String toString() {
        return "MessageModel{" +
                "index=" + index +
                ", status=" + status +
                '}';
    }

    public int getPopupTime() {
        // Defaults to 20 when popupTime is absent; the controller uses it as the delay before the
        // message becomes ready.
        return data.optInt("popupTime", 20);
    }

    public void start(Runnable onFinish) {
        this.status = STATUS_RUNNING;
        this.onFinish = onFinish;
        // Any Throwable from consume() ends the message through finish(), so a broken popup does
        // not stall later ones.
        try {
            consume(this);
        } catch (Throwable e) {
            finish();
        }
    }
}
