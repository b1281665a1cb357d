package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.util.List;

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
        instance.impl.detectNotch(activity, new CutoutMeasureListener(instance), true);
    }

    /** Whether the last probe found a cutout. */
    public static boolean hasNotch() {
        return AndroidPImpl.hasNotch;
    }

    /** The measured notch height (its depth from the screen edge), 0 without a notch. */
    public static int getMeasuredNotchHeight() {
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

    private static final class CutoutMeasureListener implements AlListener<List<Rect>> {

        public CutoutMeasureListener(NotchScreenCompat compat) {
            this.compat = compat;
        }

        public final NotchScreenCompat compat;

        @Override
        public void onFinished(AlResult<List<Rect>> result) {
            // report data
            if (result.success() && result.data().size() > 0) {
                List<Rect> list = result.data();
                // Only the first bounding rect is used; any others are ignored.
                int left = list.get(0).left;
                int right = result.data().get(0).right;
                int bottom = result.data().get(0).bottom;
                int top = result.data().get(0).top;
                int wide = right-left;
                int high = bottom-top;
                if (TheeOperate.getOptions().isPortrait()) {
                    NotchScreenCompat.setNotchWidth(wide);
                    NotchScreenCompat.setNotchHeight(high);
                    // Centered when both side margins match, e.g. screen width 1080, left 390,
                    // right 690: 390 == 1080 - 690.
                    NotchScreenCompat.setNotchCentered(left==(Res.screenWidth()-right));
                } else {
                    // In landscape the axes swap: rect height becomes notch width and rect width
                    // becomes notch height.
                    NotchScreenCompat.setNotchWidth(high);
                    NotchScreenCompat.setNotchHeight(wide);
                    NotchScreenCompat.setNotchCentered(top==(Res.screenHeight()-bottom));
                }
            }
        }
    }
}
