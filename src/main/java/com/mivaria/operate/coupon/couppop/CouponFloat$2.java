package com.mivaria.operate.coupon.couppop;

import android.app.Activity;

import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

/**
 * Unlike the display-only runnable, this one creates the float view on first use, so coupons
 * always have a view to show in.
 */
class CouponFloat$2 implements Runnable {
    public final CouponFloat couponFloat;
    public final Activity val$activity;
    public final JSONObject val$result;

    public CouponFloat$2(CouponFloat couponFloat, Activity activity, JSONObject result) {
        this.couponFloat = couponFloat;
        val$activity = activity;
        val$result = result;
    }

    @Override
    public void run() {
        try {
            // The new view is stored on couponFloat so later runnables reuse it.
            if (couponFloat.floatView == null) {
                couponFloat.floatView = new CouponFloatView();
            }

            couponFloat.floatView.showCoupons(val$activity, val$result);
        } catch (Throwable e) {
            AlLog.e(e, "exception: %s", e.getMessage());
        }

    }
}
