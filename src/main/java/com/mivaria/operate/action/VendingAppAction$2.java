package com.mivaria.operate.action;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

class VendingAppAction$2 implements AlListener<Void> {
    public final VendingAppAction action;

    public VendingAppAction$2(VendingAppAction action) {
        this.action = action;
    }

    /**
     * The result is ignored, so finishing has no effect.
     */
    @Override
    public void onFinished(AlResult<Void> result) {
    }
}
