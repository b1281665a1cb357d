package com.mivaria.operate.coupon;

import android.app.Activity;

import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.extension.index.UserCenterDialog;
import com.mivaria.operate.provider.OperateProvider;

/**
 * User center dialog that drives the floating button. The button is shown when this dialog shows
 * and hidden again on cancel.
 */
class CouponDialog$4 extends UserCenterDialog {

    public final CouponDialog dialog;

    public CouponDialog$4(CouponDialog dialog, Activity paramActivity, String url) {
        super(paramActivity, url);
        this.dialog = dialog;
    }

    @Override
    public void cancel() {
        super.cancel();
        OperateProvider.getInstance().getFabController().dismissFor(FabController.ShowSource.USER_CENTER);
    }

    @Override
    public void show() {
        super.show();
        OperateProvider.getInstance().getFabController().showFor(FabController.ShowSource.USER_CENTER);
    }
}
