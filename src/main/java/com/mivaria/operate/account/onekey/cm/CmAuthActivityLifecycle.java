/*
 * Watches activity lifecycle events to style the carrier SDK's authorization page. Whenever the
 * activity's class matches that page, applyAuthTheme builds a theme from the LoginUiModel through
 * CmUiAssemble and sets it on the auth helper held by CmLoginImpl. The theme is applied again at
 * pre-create, create and resume, and the callbacks unregister themselves when that activity is
 * destroyed.
 */
package com.mivaria.operate.account.onekey.cm;

import android.app.Activity;
import android.os.Bundle;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.mivaria.operate.account.onekey.api.LoginUiModel;
import com.mivaria.operate.account.onekey.cm.attr.CmUiAssemble;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * CmUnion 授权页监听
 */
class CmAuthActivityLifecycle extends ActivityLifecycle {

    private final CmLoginImpl impl;
    private final LoginUiModel model;

    public CmAuthActivityLifecycle(CmLoginImpl impl, LoginUiModel model) {
        this.impl = impl;
        this.model = model;
    }

    public final boolean isAuthActivity(Activity activity) {
        // Matching is by the exact class name string, so every other activity passes through each
        // callback untouched.
        return activity.getClass().getName().equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
    }

    public final void applyAuthTheme(Activity activity) {
        if (isAuthActivity(activity)) {
            // A new assembler is made on each call, and prepare runs before buildTheme.
            CmUiAssemble uiAssemble = new CmUiAssemble();
            uiAssemble.prepare(model);
            GenAuthThemeConfig.Builder builder = uiAssemble.buildTheme(activity, model);
            impl.getAuthHelper().setAuthThemeConfig(builder.build());
        }
    }

    /**
     * The platform calls onActivityPreCreated only on Android 10 and later, so onActivityCreated
     * repeats the step on older systems.
     */
    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
        AlLog.v("---- onActivityPreCreated  ----");
        applyAuthTheme(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AlLog.v("++++ onActivityCreated  ++++");
        applyAuthTheme(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isAuthActivity(activity)) {
            applyAuthTheme(activity);
        }
    }

    /**
     * The auth page's destruction unregisters this listener.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isAuthActivity(activity)) {
            // After this one page closes, a later auth page gets no theme unless the callbacks are
            // registered again.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

}
