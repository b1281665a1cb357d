/*
 * Runs small UI chores against the app context from AlContext: it shows toasts from any thread,
 * starts pages with or without an activity, and sets window flags for immersive navigation and
 * hardware acceleration. Toasts are always shown on the main thread.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Helpers for activities and windows: toasts, starting pages, window flags.
 */
public class ActivityExt {

    public static void toast(int resId) {
        toast(Res.getString(resId));
    }

    public static void toast(String text) {
        // Off the main thread, the toast is reposted to the main looper, and this check then
        // passes on the second call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> toast(text));
        }
    }

    /** Starts a page from the app context. */
    public static void start(Intent intent) {
        // The app context is not an activity, so the platform needs NEW_TASK to start a page from
        // it.
        AlContext.appContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
        AlContext.Options options = AlContext.options();
        activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
    }

    public static void hideVirtualNavigation(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public static void enableHddAccelerate(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }
}
