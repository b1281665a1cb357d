package com.mivaria.operate.account.onekey.component;

import android.app.Activity;

import java.util.List;

/** A view the app adds to a carrier's auth page when it shows. */
public abstract class ViewExtender {

    public abstract void extend(Activity authPage);

    public static void apply(Activity authPage, List<?> extenders) {
        for (Object extender : extenders) {
            if (extender instanceof ViewExtender) {
                ((ViewExtender) extender).extend(authPage);
            }
        }
    }
}
