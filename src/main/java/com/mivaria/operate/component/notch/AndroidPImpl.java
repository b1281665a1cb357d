/*
 * Detects a display cutout by showing a fully transparent dialog that may extend into short-edge
 * cutouts and reading its root window insets once its decor view has been laid out. detectNotch
 * creates and shows that dialog through createTransparentDialog, posts the insets read to the
 * dialog's decor view, and stores the outcome in the static hasNotch. When asked, it forwards the
 * cutout's bounding rects to the listener through reportCutoutRects. A main-looper timer dismisses
 * the dialog after 1000 ms if the posted read has not finished; activity and dialog support are
 * delegated to NotchScreenCompat.
 */
package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class AndroidPImpl {
    public AndroidPImpl() {}

    /**
     * Short-edges mode lets a window extend into a cutout on the short edges; applyCutoutMode and
     * the probe dialog both take their mode from here.
     */
    public final int getCutoutMode() {
        // DEFAULT,SHORT_EDGES,NEVER
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public void supportActivity(Activity activity) {
        com.mivaria.operate.support.app.NotchScreenCompat.supportActivity(activity);
    }

    public void supportDialog(Dialog dialog) {
        com.mivaria.operate.support.app.NotchScreenCompat.supportDialog(dialog);
    }

    /**
     * Static, so it is shared by all instances; it stays false until a detection run gets non-null
     * insets, and each such run overwrites it.
     */
    public static boolean hasNotch;

    public void applyCutoutMode(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = getCutoutMode();
    }

    /**
     * 检测是否刘海屏（异步）
     *
     * @param activity activity
     * @param listener 回调,返回刘海屏数量、高度等等
     */
    public void detectNotch(Activity activity, AlListener<List<Rect>> listener, boolean reportRects) {
        // The dialog comes back already shown, so its decor view will be attached and laid out by
        // the time the posted task runs.
        final AbsDialog dialog = createTransparentDialog(activity);
        final Window window = dialog.getWindow();
        if (window != null) {
            final View decorView = window.getDecorView();
            final AtomicBoolean finished = new AtomicBoolean(false);
            // 保存本次结果
            decorView.post(() -> {
                // The read is posted because root insets are only available once the view is
                // attached; if they are still null, hasNotch is left unchanged and the listener is
                // not called.
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null) {
                    hasNotch = windowInsets.getDisplayCutout() != null;
                    // 如果需要具体信息
                    if (reportRects) {
                        // The listener is called only when reportRects is true and insets were
                        // available.
                        reportCutoutRects(windowInsets.getDisplayCutout(), listener);
                    }
                }
                dialog.dismiss();
                // Setting the flag stops the delayed fallback from dismissing the dialog a second
                // time.
                finished.set(true);
            });
            // 保证最终能关闭掉dialog
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // This fallback runs after 1000 ms and only dismisses the dialog if the posted
                // read never completed.
                if (!finished.get()) {
                    dialog.dismiss();
                }
            },1000);
        }
    }

    public final AbsDialog createTransparentDialog(Activity activity) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(Res.style("thee.Operate.Theme.Dialog.Fullscreen"))
                .layout(Res.layout("thee_ope_support_dialog_confirm_message"));
        AbsDialog absDialog = new AbsDialog(activity, builder) {
            @Override
            public void initData() {}
            @Override
            public void initViews() {}
        };
        WindowManager.LayoutParams layoutParameters = absDialog.getWindow().getAttributes();
        // Alpha 0 keeps the probe dialog invisible while it is on screen.
        layoutParameters.alpha = 0f;
        // The probe uses the same cutout mode so that its window may lay out into the cutout area.
        layoutParameters.layoutInDisplayCutoutMode = getCutoutMode();
        absDialog.getWindow().setAttributes(layoutParameters);
        absDialog.show();
        return absDialog;
    }

    /**
     * A null cutout yields BAD with an empty list, and a non-null cutout yields OK with the
     * cutout's bounding rects.
     */
    public final void reportCutoutRects(DisplayCutout cutout, AlListener<List<Rect>> listener) {
        ArrayList<Rect> l = new ArrayList<>();
        if (cutout != null) {
            List<Rect> boundingRects = cutout.getBoundingRects();
            listener.onFinished(new AlResult<>(AlResult.OK,boundingRects));
        } else {
            listener.onFinished(new AlResult<List<Rect>>(AlResult.BAD,l));
        }
    }

}
