package com.mivaria.operate.recharge;

import com.mivaria.operate.support.Res;

/**
 * The state of a payment: a code (0 paid, 1 cancelled, 2 processing, 3 failed, 5 aborted,
 * 9 no status, -1/-2 unknown/processing), a message for the game and a tip for the player.
 */
public class PayStatus {
    public int code;
    public String message;
    public String tips;

    public PayStatus(int code) {
        this.code = code;
    }

    public PayStatus setCode(int code) {
        this.code = code;
        return this;
    }

    public PayStatus setMessage(String message) {
        this.message = message;
        return this;
    }

    public PayStatus setMessageRes(int strRes) {
        return setMessage(Res.getString(strRes));
    }

    public PayStatus details(int strRes) {
        return setMessageRes(strRes);
    }

    public PayStatus tips(int strRes) {
        this.tips = Res.getString(strRes);
        return this;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "PayStatus{code=" + code + ", message=" + message + "}";
    }
}
