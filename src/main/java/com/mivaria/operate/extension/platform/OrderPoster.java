/*
 * Posts a place-order request and turns the server reply into one listener result. placeOrder
 * builds the request and stores it; submitOrder sends that stored request, so a passed captcha can
 * send it again unchanged. The inner sdk code picks the path: success, captcha, a dialog shown
 * before failing, or a plain failure.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.aga.PayAgaDialog;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPoster {

    public static final String ORDER_URL = ApiProvider.BASE_URL + "trade-placeOrder";

    /**
     * Kept between calls so PostOrderCaptcha can resubmit. It is null until placeOrder runs, so
     * submitOrder must not be called first.
     */
    public Request request;

    public static final int SUCCESS_CODE = 0xC8;

    public static final int CAPTCHA_CODE = 0x231F;

    public static final int AGA_CODE = 0x2328;

    public void placeOrder(final Activity activity, final OrderModel order, AlListener<JSONObject> listener) {
        HashMap parameters = OperateProvider.getInstance().getCommonParams();
        // putAll lets order params overwrite common params that share a key, and the client entry
        // below overwrites both.
        parameters.putAll(order.params);
        parameters.put("client", OperateProvider.getInstance().getConfig().getClientInfo());
        request = Request
                .post()
                .header("MTOKEN", OperateProvider.getInstance().getUserProvider().getUserInfo().getToken())
                .api(ORDER_URL)
                .body(parameters);
        submitOrder(activity, order, listener);
    }

    public final void submitOrder(Activity activity, OrderModel order, final AlListener<JSONObject> listener) {
        // value.success() reflects PostResult.isSuccess on the outer reply; the inner code checked
        // next comes from the parsed sdk JSON.
        request.execute(OrderPoster.PostResult.class, value -> {
            if (value.success()) {
                OrderPoster.PostResult result = value.data();
                int resultCode = result.code;
                if (resultCode == SUCCESS_CODE) {
                    if (result.hasOrderId()) {
                        listener.onFinished(new AlResult<>(AlResult.OK, result.data));
                    } else {
                        // A success code without an order_id is still a code 3 failure.
                        listener.onFinished(new AlResult<>(3, false,
                                Res.string("thee_ope_uc_pay_order_ext_response_illegal")));
                    }
                } else if (resultCode == CAPTCHA_CODE) {
                    showCaptcha(activity, order, listener);
                } else if (resultCode == AGA_CODE) {
                    // The listener gets an AGA_CODE failure right after the dialog is shown,
                    // without waiting for the dialog.
                    showAgaDialog(activity, result.data, listener);
                } else {
                    listener.onFinished(new AlResult<>(3, false, result.message));
                }
            } else {
                // Outer request failures are wrapped unchanged.
                listener.onFinished(new AlResult<>(value));
            }
        });
    }

    public final void showCaptcha(final Activity activity, final OrderModel order,
                             final AlListener<JSONObject> listener) {
        new PostOrderCaptcha(this, activity, listener, activity, order).show();
    }

    public final void showAgaDialog(Activity activity, JSONObject data, AlListener<JSONObject> listener) {
        PayAgaDialog dialog = new PayAgaDialog(activity, data);
        dialog.show();
        listener.onFinished(new AlResult<>(AGA_CODE, false,
                Res.string("thee_ope_pay_status_failed_details_aga")));
    }

    public static class PostResult implements ResponseModel {

        public int code;

        public JSONObject data;

        public String message;

        @Override
        public boolean isSuccess(int status, JSONObject result) {
            // Outer success requires code equal to 0 and a non-empty result.
            return new JSONLint().same(0, "code").notEmpty("result").on(result);
        }

        @Override
        public void parse(JSONObject result) {
            // sdk is a JSON string nested inside the reply, so it is parsed a second time.
            String sdk = result.optString("sdk");
            try {
                JSONObject resultJson = new JSONObject(sdk);
                this.code = resultJson.optInt("code");
                this.data = new JSONObject(resultJson.optString("data"));
                // The message falls back from msg to err_msg to a generic resource string.
                this.message = resultJson.optString("msg", "");
                if (TextUtils.isEmpty(this.message)) {
                    this.message = resultJson.optString("err_msg");
                }
                if (TextUtils.isEmpty(this.message)) {
                    this.message = Res.getString(Res.string("thee_ope_uc_pay_order_ext_response_illegal"));
                }
            } catch (JSONException ignore) {}
        }

        public String getOrderId() {
            // Gives an empty string when data is null, so hasOrderId is false.
            return (data != null) ? data.optString("order_id") : "";
        }

        public boolean hasOrderId() {
            return !TextUtils.isEmpty(getOrderId());
        }
    }
}
