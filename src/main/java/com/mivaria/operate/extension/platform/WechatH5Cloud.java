/*
 * Cloud form of the WeChat H5 channel. fillParams passes the payment url as channel params under
 * channel id 54. queryStatus always reports code 2, processing, with the success flag set. verify
 * accepts any data.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.cloud.CloudCallParams;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class WechatH5Cloud extends CloudPayImpl {

    @Override
    public boolean verify(JSONObject data) {
        return true;
    }

    @Override
    public void fillParams(JSONObject data, CloudCallParams params) {
        String url = data.optString("url");
        // An absent url is logged and forwarded as an empty string.
        AlLog.v("[CLOUD] get wechat h5 scheme: %s", url);
        // The channel id is stored as an int parsed from its string form.
        params.put("channel_id", Integer.parseInt("54"));
        params.put("channel_params", url);
    }

    @Override
    public void queryStatus(JSONObject data, AlListener<PayStatus> listener) {
        listener.onFinished(toPayResult(new AlResult<Void>(2, true,
                Res.string("thee_ope_pay_status_processing_details"))));
    }
}
