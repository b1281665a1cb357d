package com.mivaria.operate.coupon.couppop;

import android.app.Activity;

import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

/**
 * Shows coupons on an existing float view only and never creates one. Any failure is logged, not
 * thrown out of run().
 */
class CouponFloat$1 implements Runnable {
    public final CouponFloat couponFloat;
    public final Activity val$activity;
    public final JSONObject val$result;

    public CouponFloat$1(CouponFloat couponFloat, Activity activity, JSONObject result) {
        this.couponFloat = couponFloat;
        this.val$activity = activity;
        this.val$result = result;
    }

    @Override
    public void run() {
        try {
            if (this.couponFloat.floatView == null) return;

            // Skipped unless the panel is showing.
            if (CouponFloatView.floatShowing) {
                this.couponFloat.floatView.showCoupons(this.val$activity, this.val$result);
            }
        } catch (Throwable e) {
            AlLog.e(e, "exception: %s", e.getMessage());
        }

    }
}
