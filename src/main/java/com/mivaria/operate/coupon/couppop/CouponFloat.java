package com.mivaria.operate.coupon.couppop;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The coupon-code panel that the user-centre page opens ("openCoupPop") and adds codes to
 * ("addCoupon"): one panel, built on first use and shown over the game on the UI thread.
 */
public class CouponFloat {
    private static CouponFloat instance;

    CouponFloatView floatView;

    public static synchronized CouponFloat getInstance() {
        if (instance == null) {
            instance = new CouponFloat();
        }
        return instance;
    }

    /** Shows the panel with args' coupons, building it when there is none. */
    public void openCouponPop(Activity activity, JSONObject args) {
        activity.runOnUiThread(new CouponFloat$2(this, activity, args));
    }

    /** Puts args' coupons into the panel while it is shown; nothing when it is not. */
    public void addCoupon(Activity activity, JSONObject args) {
        activity.runOnUiThread(new CouponFloat$1(this, activity, args));
    }
}
