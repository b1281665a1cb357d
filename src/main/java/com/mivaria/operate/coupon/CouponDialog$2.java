package com.mivaria.operate.coupon;

import android.view.View;

/**
 * Close handler that only dismisses and runs no action.
 */
class CouponDialog$2 implements View.OnClickListener {

    public final CouponDialog dialog;

    public CouponDialog$2(CouponDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
