package com.mivaria.operate.coupon;

import android.view.View;

/**
 * Dismisses first, then runs the description action from the dialog's model.
 */
class CouponDialog$3 implements View.OnClickListener {

    public final CouponDialog dialog;

    public CouponDialog$3(CouponDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        CouponDialog couponDialog = dialog;
        couponDialog.handleCouponAction(couponDialog.model.descAction);
    }
}
