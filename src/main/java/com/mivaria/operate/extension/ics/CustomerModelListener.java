/*
 * Handles the result of the customer configuration request. On success it stores the model on the
 * provider and then reports OK to the wrapped listener. On failure it only passes a message to
 * ActivityExt.toast, and the wrapped listener is not called.
 */
package com.mivaria.operate.extension.ics;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

class CustomerModelListener implements AlListener<CustomerModel> {

    private final CustomerProvider provider;
    private final AlListener listener;

    CustomerModelListener(CustomerProvider provider, AlListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<CustomerModel> result) {
        if (result.success()) {
            provider.model = result.data();
            listener.onFinished(AlResult.OK);
        } else {
            // The no-connection message is swapped for the general network error text.
            if (result.message().equals(Res.getString(Res.string("thee_network_error_no_connection")))) {
                ActivityExt.toast(Res.string("thee_network_error_normal"));
            } else {
                ActivityExt.toast(result.message());
            }
        }
    }
}
