/*
 * Checks a request result before payment and forwards it to the wrapped listener. A failed
 * request, an invalid order amount, or data the channel's verify rejects each becomes a code 3
 * failure; anything else passes through unchanged. The amount check runs before verify, so bad
 * data on an invalid amount is reported as a coupon amount problem.
 */
package com.mivaria.operate.recharge.channel;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class CouponResultListener implements AlListener<JSONObject> {

    public final AbsPayImpl payImpl;
    public final OrderModel orderModel;
    public final AlListener listener;

    public CouponResultListener(AbsPayImpl absPayImpl,
                                OrderModel orderModel,
                                AlListener listener) {
        this.payImpl = absPayImpl;
        this.orderModel = orderModel;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<JSONObject> result) {
        if (result.success()) {
            if (this.orderModel.isAmountValid()) {
                JSONObject data = result.data();
                boolean lint = this.payImpl.verify(data);
                // A result with code -3088 is forwarded even when verify rejects its data.
                if (!lint && result.code() != -3088) {
                    this.listener.onFinished(new AlResult<>(3, false, Res.string("thee_ope_pay_status_failed_details_e_data")));
                } else {
                    this.listener.onFinished(result);
                }
            } else {
                this.listener.onFinished(new AlResult<>(3, false, Res.string("thee_ope_pay_status_failed_coupon_money_abnormal")));
            }
        } else {
            // A failed request keeps its own message but is recoded to 3.
            this.listener.onFinished(new AlResult<>(3, false, result.message()));
        }
    }
}
