/*
 * Turns query data for a WeChat H5 order into a pay status. An order_status that checkOrderStatus
 * maps decides the result; otherwise the order is reported as code 2, processing. verify accepts
 * any data.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class WechatH5Raw extends RawPayImpl {

    @Override
    public boolean verify(JSONObject data) {
        return true;
    }

    @Override
    public void queryStatus(JSONObject data, AlListener<PayStatus> listener) {
        AlResult<Void> result;
        // A missing order_status is read as 0x09.
        int orderStatus = data.optInt("order_status", 0x09);
        result = checkOrderStatus(orderStatus);
        // A null result means the status is not final, so processing with the success flag set is
        // used.
        if (result == null) {
            result = new AlResult<>(2, true,
                    Res.string("thee_ope_pay_status_processing_details"));
        }
        listener.onFinished(toPayResult(result));
    }
}
