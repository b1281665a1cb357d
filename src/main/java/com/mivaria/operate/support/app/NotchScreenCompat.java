package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets an activity's or a dialog's content use the display cutout (notch) area on its short
 * edges, from Android 9 on.
 */
public class NotchScreenCompat {

    public static void supportActivity(Activity activity) {
        supportWindow(activity.getWindow());
    }

    public static void supportDialog(Dialog dialog) {
        supportWindow(dialog.getWindow());
    }

    private static void supportWindow(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
    }
}
