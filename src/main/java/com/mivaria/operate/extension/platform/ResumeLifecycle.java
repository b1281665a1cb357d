/*
 * Queries the order again each time the tracked activity resumes, as long as the recorded pay code
 * is not 0.
 */
package com.mivaria.operate.extension.platform;

import android.app.Activity;

import com.mivaria.operate.support.component.ActivityLifecycle;

class ResumeLifecycle extends ActivityLifecycle {

    private final PlatformPay pay;

    private final Activity activity;

    ResumeLifecycle(PlatformPay pay, Activity activity) {
        this.pay = pay;
        this.activity = activity;
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        super.onActivityResumed(resumed);
        // Compared by identity, so resumes of any other activity are ignored.
        if (activity == resumed) {
            if (PlatformPay.getPayCode(pay) != 0) PlatformPay.queryOrder(pay, resumed);
        }
    }
}
