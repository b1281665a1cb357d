package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Window parameters and sizes for the views that the SDK lays over the game (the floating ball,
 * the coupon panel and its guide, the implementation module's float windows).
 */
public class LayoutParamUtils {

    /**
     * A wrap-content application panel placed by x/y from the top left, which neither takes the
     * focus nor keeps touches outside it from the game. An activity's WindowManager binds it to
     * the activity's window.
     */
    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.x = 0;
        params.y = 0;
        return params;
    }

    /** The whole screen (width, height) in pixels, system bars included. */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /** The game's content area (width, height): the visible frame of its window, else the screen. */
    public static Pair<Integer, Integer> getContentSize(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        if (rect.width() <= 0 || rect.height() <= 0) {
            return getScreenSize(activity);
        }
        return new Pair<>(rect.width(), rect.height());
    }

    /** Panel parameters bound to the game activity's window, for views added from outside it. */
    public static WindowManager.LayoutParams getLayoutParams(Activity activity) {
        WindowManager.LayoutParams params = createLayoutParams(activity);
        params.token = activity.getWindow().getDecorView().getWindowToken();
        return params;
    }
}
