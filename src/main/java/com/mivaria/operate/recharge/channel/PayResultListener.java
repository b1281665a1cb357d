/*
 * Handles a request result and leads it into payment. On success it stores the returned order_id
 * in the OrderModel. It then dispatches the result directly when the code is -3088, or starts the
 * channel's pay with the data and dispatches the PayStatus that comes back later. Failures are
 * dispatched unchanged, and every outcome goes through AbsPayImpl.dispatchResult with the same
 * outer listener.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

class PayResultListener implements AlListener<JSONObject> {

    public final AbsPayImpl payImpl;
    public final OrderModel orderModel;
    public final AlListener listener;
    public final Activity activity;

    public PayResultListener(AbsPayImpl absPayImpl,
                             OrderModel orderModel,
                             AlListener listener,
                             Activity activity) {
        this.payImpl = absPayImpl;
        this.orderModel = orderModel;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onFinished(AlResult<JSONObject> result) {
        if (result.success()) {
            JSONObject data = result.data();
            // The id is stored before the branch, so both the -3088 path and the pay path have it
            // set.
            this.orderModel.setOrderId(data.optString("order_id"));
            if (result.code() == -3088) {
                // Code -3088 skips the payment call entirely.
                AbsPayImpl.dispatchResult(this.payImpl, result, listener);
            } else {
                // Wraps the outer listener so that the channel's asynchronous result also goes
                // through dispatchResult for this channel.
                AlListener<PayStatus> realResultListener = new AlListener<PayStatus>() {
                    @Override
                    public void onFinished(AlResult<PayStatus> payStatus) {
                        AbsPayImpl.dispatchResult(payImpl, payStatus, listener);
                    }
                };
                this.payImpl.pay(this.activity, data, realResultListener);
            }
        } else {
            AbsPayImpl.dispatchResult(this.payImpl, result, this.listener);
        }
    }
}
