/*
 * Checks that a successful order response carries data the pay implementation accepts before it is
 * passed on. Rejected data and any failed response become code 3 failures.
 */
package com.mivaria.operate.extension.platform;

import com.mivaria.operate.recharge.channel.AbsPayImpl;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

class PayValidationListener implements AlListener<JSONObject> {

    private final AbsPayImpl impl;
    private final AlListener listener;

    PayValidationListener(AbsPayImpl impl, AlListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<JSONObject> result) {
        if (result.success()) {
            JSONObject data = result.data();
            // A success with code -3088 is passed on even when verify rejects the data. Any other
            // rejected data becomes a code 3 failure.
            if (impl.verify(data) || result.code() == -3088) listener.onFinished(result);
            else {
                listener.onFinished(new AlResult<>(3, false,
                        Res.string("thee_ope_pay_status_failed_details_e_data")));
            }
        } else {
            // The original failure code is dropped but its message is kept; for example, a code 1
            // failure is forwarded as code 3.
            listener.onFinished(new AlResult<>(3, false, result.message()));
        }
    }
}
