/*
 * Bridges order placement to payment. When the placed-order response succeeds, its order_id is
 * recorded on the order and the same JSON is handed to the pay implementation. Both the pay
 * outcome and a failed placement reach the outer listener through AbsPayImpl.dispatchResult.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import org.json.JSONObject;

class OrderPlacedListener implements AlListener<JSONObject> {

    private final AbsPayImpl impl;
    private final OrderModel order;
    private final Activity activity;
    /**
     * Raw listener type, because it receives either the JSONObject placement failure or the
     * PayStatus pay result.
     */
    private final AlListener listener;

    OrderPlacedListener(AbsPayImpl impl, OrderModel order, Activity activity, AlListener listener) {
        this.impl = impl;
        this.order = order;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<JSONObject> result) {
        if (result.success()) {
            JSONObject params = result.data();
            // The order id is set before pay starts; an absent order_id is stored as an empty
            // string.
            order.setOrderId(params.optString("order_id"));
            impl.pay(activity, params, new AlListener<PayStatus>() {
                @Override
                public void onFinished(AlResult<PayStatus> result) {
                    AbsPayImpl.dispatchResult(impl, result, listener);
                }
            });
        } else {
            // A failed placement never calls pay; its own result is dispatched.
            AbsPayImpl.dispatchResult(impl, result, listener);
        }
    }
}
