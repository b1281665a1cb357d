package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;

/**
 * The notch (display cutout) of the screen: when the game asks for it (TheeOptions.compatNotch),
 * an SDK activity is laid out into the cutout area and the cutout is measured from Android 9 on.
 * The measured size, in the game's orientation, is kept for the SDK's layouts.
 */
public class NotchScreenCompat {

    private static final NotchScreenCompat instance = new NotchScreenCompat();

    private static int notchWidth;
    private static int notchHeight;
    private static boolean notchCentered;

    private final AndroidPImpl impl = new AndroidPImpl();

    /** Lays the activity out into the cutout area and measures the cutout (see the class). */
    public static void adapt(Activity activity) {
        TheeOptions options = TheeOperate.getOptions();
        if (activity == null || options == null || !options.compatNotch()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        instance.impl.supportActivity(activity);
        instance.impl.detectNotch(activity, new NotchScreenCompat$1(instance), true);
    }

    /** Whether the last probe found a cutout. */
    public static boolean hasNotch() {
        return AndroidPImpl.hasNotch;
    }

    /** The measured notch height (its depth from the screen edge), 0 without a notch. */
    public static int g() {
        return hasNotch() ? notchHeight : 0;
    }

    /** The notch height: as measured, else the status bar's height (which a notch lies in). */
    public static int getNotchHeight(Context context) {
        if (notchHeight > 0) {
            return notchHeight;
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** In landscape, how far the notch pushes the content in from the side; 0 without a notch. */
    public static int getLandscapeOffset(Context context) {
        return hasNotch() ? getNotchHeight(context) : 0;
    }

    static void setNotchWidth(int width) {
        notchWidth = width;
    }

    static void setNotchHeight(int height) {
        notchHeight = height;
    }

    static void setNotchCentered(boolean centered) {
        notchCentered = centered;
    }
}
