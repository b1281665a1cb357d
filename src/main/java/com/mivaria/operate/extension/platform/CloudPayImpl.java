package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.cloud.CloudActionCaller;
import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.data.DataListener;

import org.json.JSONObject;

/**
 * A channel paid on the player's own phone while the game runs on a cloud device: the vending
 * app is asked (route call "client_pay") to hand the order to the phone; the order's status then
 * comes from the backend.
 */
public abstract class CloudPayImpl extends RawPayImpl {
    public static final String ROUTE = "client_pay";

    /** Puts the channel's part of the order into the call. */
    public abstract void fillParams(JSONObject data, CloudCallParams params);

    @Override
    public void pay(Activity activity, JSONObject data, AlListener<PayStatus> listener) {
        beforePay();
        CloudCallParams params = new CloudCallParams()
                .put("route", ROUTE)
                .put("order_id", data.optString("order_id"));
        fillParams(data, params);
        CloudActionCaller.launch(activity, Caller.class, params.toBundle(), (code, message, result) -> {
            if (code == 0) {
                listener.onFinished(toPayResult(new AlResult<Void>(2, true,
                        Res.string("thee_ope_pay_status_processing_details"))));
            } else {
                listener.onFinished(toPayResult(new AlResult<Void>(code, false, message)));
            }
        });
    }

    /** The route call; the vending app answers "result_code" (0: handed over) and "result_message". */
    public static class Caller extends CloudActionCaller {
        private static final int REQUEST_CODE = 0x3c3;

        @Override
        public void handleResult(Intent intent, DataListener<JSONObject> callback) {
            callback.onFinished(intent.getIntExtra("result_code", 0), intent.getStringExtra("result_message"), null);
        }

        @Override
        public int getRequestCode() {
            return REQUEST_CODE;
        }
    }
}
