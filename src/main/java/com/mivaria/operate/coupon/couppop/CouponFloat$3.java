package com.mivaria.operate.coupon.couppop;

import com.mivaria.operate.support.AlLog;

class CouponFloat$3 implements Runnable {
    public final CouponFloat couponFloat;

    public CouponFloat$3(CouponFloat couponFloat) {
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
