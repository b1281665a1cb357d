package com.mivaria.operate.coupon.couppop;

import android.app.Activity;

import com.mivaria.operate.support.AlLog;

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
        activity.runOnUiThread(new OpenCouponTask(this, activity, args));
    }

    /** Puts args' coupons into the panel while it is shown; nothing when it is not. */
    public void addCoupon(Activity activity, JSONObject args) {
        activity.runOnUiThread(new AddCouponTask(this, activity, args));
    }

    /**
     * Shows coupons on an existing float view only and never creates one. Any failure is logged, not
     * thrown out of run().
     */
    private static final class AddCouponTask implements Runnable {
        public final CouponFloat couponFloat;
        public final Activity activity;
        public final JSONObject result;

        public AddCouponTask(CouponFloat couponFloat, Activity activity, JSONObject result) {
            this.couponFloat = couponFloat;
            this.activity = activity;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                if (this.couponFloat.floatView == null) return;

                // Skipped unless the panel is showing.
                if (CouponFloatView.floatShowing) {
                    this.couponFloat.floatView.showCoupons(this.activity, this.result);
                }
            } catch (Throwable e) {
                AlLog.e(e, "exception: %s", e.getMessage());
            }

        }
    }

    /**
     * Unlike the display-only runnable, this one creates the float view on first use, so coupons
     * always have a view to show in.
     */
    private static final class OpenCouponTask implements Runnable {
        public final CouponFloat couponFloat;
        public final Activity activity;
        public final JSONObject result;

        public OpenCouponTask(CouponFloat couponFloat, Activity activity, JSONObject result) {
            this.couponFloat = couponFloat;
            this.activity = activity;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                // The new view is stored on couponFloat so later runnables reuse it.
                if (couponFloat.floatView == null) {
                    couponFloat.floatView = new CouponFloatView();
                }

                couponFloat.floatView.showCoupons(activity, result);
            } catch (Throwable e) {
                AlLog.e(e, "exception: %s", e.getMessage());
            }

        }
    }

    private static final class ResetListTask implements Runnable {
        public final CouponFloat couponFloat;

        public ResetListTask(CouponFloat couponFloat) {
            this.couponFloat = couponFloat;
        }

        @Override
        public void run() {
            try {
                // There is nothing to reset before a view exists. Errors are logged, not rethrown.
                if (this.couponFloat.floatView == null) return;

                this.couponFloat.floatView.initList();
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }

        }
    }
}
