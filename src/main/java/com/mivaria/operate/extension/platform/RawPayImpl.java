package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

/**
 * A channel whose payment is made outside this app (the channel's own app or page), so only the
 * backend's order record tells how it went: "order_status" (1 paid, 2 closed, 0 unpaid) and what
 * the channel reported.
 */
public abstract class RawPayImpl extends AbsPayImpl {
    public static final int ORDER_PAID = 1;
    public static final int ORDER_CLOSED = 2;

    /** The status reader of a channel: Alipay's ("77"), else the plain one. */
    public static RawPayImpl forChannel(String channel) {
        return "77".equals(channel) ? new AliPayRaw() : new WechatH5Raw();
    }

    /** The payment is made elsewhere: it is processing until the status says more. */
    @Override
    public void pay(Activity activity, JSONObject data, AlListener<PayStatus> listener) {
        beforePay();
        listener.onFinished(toPayResult(new AlResult<Void>(2, true,
                Res.string("thee_ope_pay_status_processing_details"))));
    }

    /** Reads the backend's order record into the payment's status. */
    public abstract void queryStatus(JSONObject data, AlListener<PayStatus> listener);

    /** The result that the order status alone decides (paid, closed), null when it does not. */
    public AlResult<Void> checkOrderStatus(int orderStatus) {
        if (orderStatus == ORDER_PAID) {
            return new AlResult<>(0, true, Res.string("thee_ope_pay_status_success_details"));
        }
        if (orderStatus == ORDER_CLOSED) {
            return new AlResult<>(3, false, Res.string("thee_ope_pay_status_failed_details_closed"));
        }
        return null;
    }
}
