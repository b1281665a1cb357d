package com.mivaria.operate.im;

import android.app.Activity;

import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.support.component.ActivityLifecycle;

class InstantMessage$4 extends ActivityLifecycle {
    public final InstantMessage val$instantMessage;

    public InstantMessage$4(final InstantMessage val$instantMessage) {
        this.val$instantMessage = val$instantMessage;
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (MobileIM.isInitialized()
                && activity.getClass().getName().equals(InstantMessage.getCurrentActivityName(this.val$instantMessage))) {
            MobileIM.onHostActivityResumed();
        }
    }
}
