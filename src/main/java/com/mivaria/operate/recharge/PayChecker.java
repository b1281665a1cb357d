package com.mivaria.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * Checks a game order before the cashier opens: the SDK is started, the activity can show
 * dialogs, the amount is positive and the goods and role are named. A failed check ends the run
 * through {@link ApiRecharge#finishWith} with code 3 and the reason.
 */
public class PayChecker {

    public boolean check(TheeOrder order, Activity activity) {
        String reason = null;
        if (!OperateProvider.getInstance().isInitialized()) {
            reason = "thee_ope_init_not_yet";
        } else if (!AlChecker.isActivityValid(activity)) {
            reason = "thee_ope_pay_error_activity_invalid";
        } else if (order == null || !(order.money() > 0)) {
            reason = "thee_ope_pay_error_money";
        } else if (TextUtils.isEmpty(order.commodity()) || TextUtils.isEmpty(order.roleId())
                || TextUtils.isEmpty(order.serverId())) {
            reason = "thee_ope_pay_error_order_fields";
        }
        if (reason == null) {
            return true;
        }
        ApiRecharge.getInstance().finishWith(new AlResult<Void>(3, false, Res.string(reason)));
        return false;
    }
}
