package com.mivaria.operate.recharge;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.persist.SdkPreference;

/**
 * What the SDK keeps of past payments: the last paid order and its channel, which the cashier
 * page offers first next time (its "memo channel").
 */
public class PayPref {
    static final String KEY_PAID_ORDER = "pay_paid_order";
    static final String KEY_MEMO_CHANNEL = "pay_memo_channel";

    /** Keeps the paid order and the channel it was paid with (the running order's). */
    public static void savePaid(String orderId) {
        SdkPreference.set(KEY_PAID_ORDER, orderId);
        OrderModel order = ApiRecharge.getInstance().getOrder();
        if (order != null && order.getChannel() != null) {
            SdkPreference.set(KEY_MEMO_CHANNEL, order.getChannel());
        }
    }

    /** The channel of the last paid order, "" before any. */
    public static String getMemoChannel() {
        return SdkPreference.get(KEY_MEMO_CHANNEL, "");
    }
}
