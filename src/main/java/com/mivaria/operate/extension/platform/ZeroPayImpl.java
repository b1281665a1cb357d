package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.recharge.PayStatus;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class ZeroPayImpl extends AbsPayImpl {

    /**
     * Reports success at once without contacting any channel. Activity and data are unused,
     * and verify accepts any data.
     */
    @Override
    public void pay(Activity activity, JSONObject data, AlListener<PayStatus> listener) {
        listener.onFinished(toPayResult(new AlResult<Void>(0, true,
                Res.string("thee_ope_pay_status_success_details"))));
    }

    @Override
    public boolean verify(JSONObject data) {
        return true;
    }
}
