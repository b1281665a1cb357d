package com.mivaria.operate.account.onekey.main;

import android.app.Activity;

import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.data.DataListener;

/**
 * Watches the carriers' auth pages during a one-key login: an auth page that closes while the
 * login is under way (the player left it) is told to the failure listener as code 1.
 */
public class HackQuickLogin {
    private static final String CM_PAGE = "com.cmic.gen.sdk.view.GenLoginAuthActivity";
    private static final String CT_PAGE = "cn.com.chinatelecom.account.sdk.ui.AuthActivity";

    private DataListener<String> failureListener;
    private ActivityLifecycle lifecycle;

    public void watch(Activity activity, DataListener<String> failureListener) {
        this.failureListener = failureListener;
    }

    public void hook(Activity activity) {
        unhook(activity);
        lifecycle = new ActivityLifecycle() {
            @Override
            public void onActivityDestroyed(Activity page) {
                String name = page.getClass().getName();
                if ((CM_PAGE.equals(name) || CT_PAGE.equals(name)) && failureListener != null && page.isFinishing()) {
                    failureListener.onFinished(1, "auth page closed", name);
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
    }

    public void unhook(Activity activity) {
        if (lifecycle != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            lifecycle = null;
        }
    }
}
