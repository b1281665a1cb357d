/*
 * Captcha step shown when the order server asks for one. A captcha result of 1 ends the order with
 * a code 1 failure; any other result resends the stored order request through the same OrderPoster
 * and listener.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.recharge.order.OrderCaptcha;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

class PostOrderCaptcha extends OrderCaptcha {

    private final OrderPoster poster;

    private final AlListener listener;

    private final Activity orderActivity;

    private final OrderModel order;

    /**
     * activity hosts the captcha, and orderActivity goes to the resubmission; OrderPoster passes
     * the same activity for both.
     */
    public PostOrderCaptcha(OrderPoster poster, Activity activity,
                            AlListener listener, Activity orderActivity,
                            OrderModel order) {
        super(activity);
        this.poster = poster;
        this.listener = listener;
        this.orderActivity = orderActivity;
        this.order = order;
    }

    @Override
    public void onCaptchaResult(int result) {
        if (result == 1) {
            listener.onFinished(new AlResult<>(1, false,
                    Res.string("thee_ope_pay_captcha_msg_evaded")));
        } else {
            // Reuses the poster's stored request, so the listener gets the reply to the resend.
            poster.submitOrder(orderActivity, order, listener);
        }
    }
}
