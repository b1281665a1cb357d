/*
 * Resolves resources by name through the app context and converts sizes with the display metrics.
 * Every typed lookup goes through identifier.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Looks the SDK's resources up by name in the app's package, so that the SDK's resources work
 * when they are merged into the game's.
 */
public class Res {

    public static int identifier(String name, String type) {
        Context context = AlContext.appContext();
        // getIdentifier returns 0 when no resource has that name and type, and callers pass that 0
        // on unchecked.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    /** The dimension's size in pixels. */
    public static int dimen(String name) {
        // An unknown name gives id 0 here, and getDimensionPixelSize rejects that id by throwing.
        return AlContext.appContext().getResources().getDimensionPixelSize(identifier(name, "dimen"));
    }

    public static String getString(int resId) {
        return AlContext.appContext().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return AlContext.appContext().getString(resId, args);
    }

    public static int getColor(int resId) {
        return AlContext.appContext().getResources().getColor(resId, null);
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // and adding 0.5 gives 5 pixels.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int screenWidth() {
        // These are pixels of the current display metrics, which follow the screen orientation.
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }

    private static DisplayMetrics metrics() {
        return AlContext.appContext().getResources().getDisplayMetrics();
    }
}
