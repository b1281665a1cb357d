/*
 * Resolves an Alipay order's state from query data without starting a payment. An order_status
 * that checkOrderStatus maps to a result decides the outcome; otherwise the channel_result string
 * is parsed. verify accepts any data.
 */
package com.mivaria.operate.extension.platform;

import android.text.TextUtils;

import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.recharge.channel.AliResultParser;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

public class AliPayRaw extends RawPayImpl {

    @Override
    public boolean verify(JSONObject data) {
        return true;
    }

    @Override
    public void queryStatus(JSONObject data, AlListener<PayStatus> listener) {
        // A missing order_status is read as 0x09 before being checked.
        int orderStatus = data.optInt("order_status", 0x09);
        AlResult<Void> orderResult = checkOrderStatus(orderStatus);
        // A non-null result ends the query at once, and channel_result is not read.
        if (orderResult != null) {
            listener.onFinished(toPayResult(orderResult));
            return;
        }

        String result = data.optString("channel_result");
        // An absent or empty channel_result gives a code 3 failure instead of being parsed.
        if (TextUtils.isEmpty(result))
            listener.onFinished(new AlResult<>(3, false,
                            Res.string("thee_ope_cloud_result_no_channel_result")));
        else listener.onFinished(AliResultParser.parse(result));
    }


}
