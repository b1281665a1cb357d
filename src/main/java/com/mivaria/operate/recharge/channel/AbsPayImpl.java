package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.extension.platform.OrderPoster;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.LogEvent;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A payment channel: places the order at the backend, checks the answer and pays with the
 * channel's own means; the cashier's and the web pages' payments both go through it.
 */
public abstract class AbsPayImpl {

    /** The channel's implementation for the cashier, null for a channel this SDK cannot pay with. */
    public static AbsPayImpl forChannel(String channel) {
        if (AliPayImpl.channelId.equals(channel)) {
            return new AliPayImpl();
        }
        return null;
    }

    /**
     * Places the order (with the channel's extra fields), checks the answer and the amount, then
     * pays with the channel; the listener hears the outcome as a {@link PayStatus} result.
     */
    public void pay(Activity activity, OrderModel order, AlListener listener) {
        order.params.putAll(extraParams());
        new OrderPoster().placeOrder(activity, order,
                new CouponResultListener(this, order, new PayResultListener(this, order, listener, activity)));
    }

    /** Pays the placed order with the channel, given the backend's order data. */
    public abstract void pay(Activity activity, JSONObject data, AlListener<PayStatus> listener);

    /** Fields this channel adds to the order. */
    public Map<String, String> extraParams() {
        return new HashMap<>();
    }

    /** Whether the backend's order data is enough to pay with. */
    public boolean verify(JSONObject data) {
        return new JSONLint().notEmpty("order_id").on(data);
    }

    /** Whether the channel can pay on this device (e.g. its app is installed). */
    public AlResult<Void> checkAvailable() {
        return AlResult.OK;
    }

    /** Called as the channel's payment is handed over. */
    public void beforePay() {
        LogEvent.log("[PAY] %s invoked", getClass().getSimpleName());
    }

    /** The result with its code and message as the payment's status. */
    public AlResult<PayStatus> toPayResult(AlResult<?> result) {
        return new AlResult<>(result, new PayStatus(result.code()).setMessage(result.message()));
    }

    public static void dispatchResult(AbsPayImpl impl, AlResult<?> result, AlListener listener) {
        listener.onFinished(impl.toPayResult(result));
    }
}
