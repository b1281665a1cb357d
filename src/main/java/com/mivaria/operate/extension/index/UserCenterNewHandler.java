/*
 * Sizes, positions and closes the user-center dialog using static helpers that share cached screen
 * sizes, a notch size and a touch timestamp. getVisibleSize feeds getDimension, which caches width
 * and height and derives the container height, the landscape container width and the placeholder
 * icon width used by layoutDialog and adjustPlaceholderIcon. Closing goes through a broadcast:
 * dismissUserCenter sends closeAction, and a receiver from registerCloseReceiver cancels its
 * dialog or finishes its activity. Receivers must therefore be registered before a dismiss and
 * later removed with unregisterCloseReceiver. adjustNotch, fetchNotchSize and applyImmersiveWindow
 * tune the dialog window for landscape cutouts and system bars.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.util.List;

import org.json.JSONObject;

public class UserCenterNewHandler {

    /**
     * Gives the main container and the tap-to-close placeholder the same size, then installs
     * quick-tap dismissal on both parents. If a container or its layout params are missing, it
     * returns early and changes nothing further. Example: in landscape with cachedWidth 2400, the
     * width is 1176 plus 4dp and the height fills the parent.
     */
    public static void layoutDialog(Dialog dialog) {
        View mainContainer = dialog.findViewById(Res.id("thee_ope_id_container"));

        /*
         * the placeholder is a tap-to-close area
         */
        View placeholder = dialog.findViewById(Res.id("thee_ope_id_placeholder_container"));
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (mainContainer == null || placeholder == null) {
            return;
        }
        // 3. 给dialog.window主容器设置layoutParams
        RelativeLayout.LayoutParams actualContainerParams =
                (RelativeLayout.LayoutParams) mainContainer.getLayoutParams();
        if (null == actualContainerParams) {
            return;
        }

        int actualContainerWidth;
        int actualContainerHeight;
        if (isPortrait) {
            // Portrait: full width, height from the cached screen size
            actualContainerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            actualContainerHeight = getDimension("height");
        } else {
            // Landscape: left-right layout
            actualContainerWidth = getDimension("left") + Res.dip2px(4);
            actualContainerHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        actualContainerParams.width = actualContainerWidth;
        actualContainerParams.height = actualContainerHeight;
        mainContainer.setLayoutParams(actualContainerParams);

        // the placeholder is a tap-to-close area
        RelativeLayout.LayoutParams placeHolderParams =
                (RelativeLayout.LayoutParams) placeholder.getLayoutParams();
        if (null == placeHolderParams) {
            return;
        }
        // The placeholder copies the container size, so both occupy the same region of the layout.
        placeHolderParams.width = actualContainerWidth;
        placeHolderParams.height = actualContainerHeight;
        placeholder.setLayoutParams(placeHolderParams);

        // You can close the dialog by tapping a specific area
        View mParent = dialog.findViewById(Res.id("thee_ope_id_parent"));
        // Only on API 35 in portrait does the parent apply system window insets as padding, which
        // keeps its content out from under the system bars.
        if (isPortrait && Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            mParent.setFitsSystemWindows(true);
        }
        // A down followed by an up within 200 ms counts as a tap and closes the user center;
        // longer presses are ignored. Returning false lets the view's own touch handling still
        // run.
        mParent.setOnTouchListener(
                (v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The timestamp is the static lastTouchDownTime, shared with the
                        // placeholder listener, so a down on one view and an up on the other are
                        // timed together.
                        lastTouchDownTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        long interval = System.currentTimeMillis() - lastTouchDownTime;
                        if (interval < 200) {
                            dismissUserCenter(dialog.getOwnerActivity());
                        }
                    }

                    return false;
                });

        // Applies the same quick-tap rule as the parent listener.
        View mPlaceholderParent = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        mPlaceholderParent.setOnTouchListener(
                (v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchDownTime = System.currentTimeMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        long interval = System.currentTimeMillis() - lastTouchDownTime;
                        if (interval < 200) {
                            dismissUserCenter(dialog.getOwnerActivity());
                        }
                    }

                    return false;
                });
    }

    /**
     * When logged in, hides the floating button for the user-center source. It then broadcasts
     * closeAction so receivers from registerCloseReceiver react, and reports a close_ball event.
     * Example: ballClickTime 10000 and a current time of 25000 give duration "15000".
     */
    public static void dismissUserCenter(Activity activity) {

        if (TheeOperate.isLogin())
            OperateProvider.getInstance()
                    .getFabController()
                    .dismissFor(FabController.ShowSource.USER_CENTER);

        // Sending a Global Broadcast
        activity.sendBroadcast(new Intent(closeAction));
        long duration =
                System.currentTimeMillis()
                        - EventId.EventAttribute.ballClickTime;
        // If put fails, the failure is only logged, and the event is still reported with whatever
        // the object holds.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("duration", String.valueOf(duration));
        } catch (Throwable thr) {
            AlLog.e(
                    thr,
                    "this is a user center dismiss method exception: %s",
                    thr.getMessage());
        }
        EventReport.report("close_ball", jsonObject.toString());
    }

    /**
     * Returns the rotation of the application's default display as one of the Surface.ROTATION_*
     * constants; adjustNotch compares it with ROTATION_90.
     */
    public static int getDisplayRotation() {
        Context context = AlContext.appContext();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * 设置占位父布局的可见性
     */
    public static void setPlaceholderParentVisibility(View contentView, int visibility) {
        // Unlike setPlaceholderVisibility, only toggles visibility and leaves the icon size alone;
        // a missing view is ignored.
        View placeholderParent =
                contentView.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderParent == null) {
            return;
        }
        placeholderParent.setVisibility(visibility);
    }

    /**
     * last touch time
     */
    public static long lastTouchDownTime = 0L;
    /**
     * Built once at class load from the game id and the process id, so close broadcasts from
     * another game id or process carry a different action and do not match this filter.
     */
    public static final String closeAction =
            "new.handler.close.user.center" + TheeOperate.getOptions().getGameId() + android.os.Process.myPid();
    /**
     * Setting this forces getDimension to re-measure on its next call; getDimension clears it
     * afterwards.
     */
    public static boolean refreshPending = false;

    /**
     * Matches only closeAction; registerCloseReceiver uses it.
     */
    public static IntentFilter createCloseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeAction);

        return filter;
    }

    /**
     * Acts only in landscape, on API 28 and above, and only when the decor view is attached. It
     * lets the window extend into the short-edge cutout, then shows a notch spacer sized to the
     * cutout width at ROTATION_90 and hides the spacer otherwise.
     */
    public static void adjustNotch(Window dialogWindow) {
        if (dialogWindow == null || !dialogWindow.getDecorView().isAttachedToWindow()) {
            return;
        }

        View notchView = dialogWindow.findViewById(Res.id("thee_ope_id_notch"));
        if (notchView == null) {
            return;
        }

        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isPortrait) {
            notchView.setVisibility(View.GONE);
            return;
        }

        // A failure to set the cutout mode is swallowed so the remaining adjustments still run.
        try {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            dialogWindow.setAttributes(lp);
        } catch (Exception ignored) {
            // ignore. Do not affect normal logic.
        }

        View decorView = dialogWindow.getDecorView();

        // At ROTATION_90 the content is laid out behind the system bars, and the replacement value
        // drops any other flags set earlier. At other rotations only these two flags are cleared
        // and the rest are kept.
        if (getDisplayRotation() == Surface.ROTATION_90) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility()
                            & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        notchView.setVisibility(
                getDisplayRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);
        int landHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        // The callback can run twice: once right away with the cached size (0 before the first
        // measurement), and again after the insets are read, so the spacer width is updated in
        // place.
        fetchNotchSize(
                dialogWindow,
                size -> {
                    ViewGroup.LayoutParams lp = notchView.getLayoutParams();
                    lp.width = size.data();
                    lp.height = landHeight;
                    notchView.setLayoutParams(lp);
                });
    }

    /** 按类型返回布局尺寸：height、left、tabWidth */
    public static int getDimension(String type) {
        boolean isPortrait = TheeOperate.getOptions().isPortrait();

        // Re-measures on the first call or when refreshPending is set. A new value replaces the
        // cache only when it differs by more than 50dp, so smaller changes keep the old size.
        if (cachedWidth == 0 || refreshPending) {
            Activity activity = OperateProvider.getInstance().getCurrentActivity();
            int width = getVisibleSize(activity).x;
            int height = getVisibleSize(activity).y;

            // Only update the cached size when it changes by more than 50dp.
            if (Math.abs(width - cachedWidth) > Res.dip2px(50)) {
                cachedWidth = width;
            }
            int retHeight;
            // In portrait, a visible height smaller than the screen width makes the measured width
            // serve as the height.
            if (isPortrait && height < Res.screenWidth()) {
                retHeight = width;
            } else {
                retHeight = height;
            }

            if (Math.abs(retHeight - cachedHeight) > Res.dip2px(50)) {
                cachedHeight = retHeight;
            }

            refreshPending = false;
        }
        // Examples for cachedWidth 2400 and cachedHeight 1080: tabWidth is 2400 × 0.4935 / 21.85 ×
        // 3.878 ≈ 210.2, truncated to 210. height is 1080 × 41 / 50 = 885 after integer division,
        // and left is 2400 × 49 / 100 = 1176. Unknown types give 0.
        switch (type) {
            case "tabWidth":
                double tabW = (double) cachedWidth * 0.4935 / 21.85 * 3.878;
                return (int) tabW;
            case "height":
                return cachedHeight * 41 / 50;
            case "left":
                return cachedWidth * 49 / 100;
            default:
                return 0;
        }
    }

    // show or hide the placeholder and size its icon in landscape mode
    public static void setPlaceholderVisibility(Dialog dialog, int visibility) {
        View placeholderParent =
                dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        if (placeholderParent == null) {
            return;
        }
        placeholderParent.setVisibility(visibility);
        // Icon sizing follows the visibility change but only takes effect when the placeholder
        // becomes visible in landscape.
        adjustPlaceholderIcon(placeholderParent, visibility);
    }

    /**
     * Acts only in landscape and only when showing: the placeholder icon takes the tabWidth from
     * getDimension and fills the parent's height.
     */
    public static void adjustPlaceholderIcon(View placeholderParent, int visibility) {
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (isPortrait) {
            return;
        }
        if (visibility != View.VISIBLE) {
            return;
        }

        ImageView placeholderIcon =
                placeholderParent.findViewById(Res.id("thee_ope_id_placeholder_iv"));
        ViewGroup.LayoutParams lp = placeholderIcon.getLayoutParams();
        lp.width = getDimension("tabWidth");
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        placeholderIcon.setLayoutParams(lp);
    }

    /**
     * Cached visible size in pixels, written only by getDimension; a width of 0 means nothing has
     * been measured yet.
     */
    public static int cachedWidth = 0;
    public static int cachedHeight = 0;

    /**
     * winW is filled from heightPixels and winH from widthPixels, so the fallback point is (real
     * width minus NotchScreenCompat.getMeasuredNotchHeight(), real height). Otherwise the visible
     * display frame is used, and on API 35 its height is reduced by getMeasuredNotchHeight().
     */
    public static Point getVisibleSize(Activity activity) {
        Window window = activity.getWindow();
        int winW;
        int winH = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // 屏幕高度
        winW = metrics.heightPixels;
        // 屏幕宽度
        winH = metrics.widthPixels;
        Rect rect = new Rect();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        int top = rect.top;
        int h = rect.height();
        int w = rect.width();
        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        // Example with real metrics 1080 wide and 2400 high: winW is 2400 and winH is 1080, so the
        // fallback is (1080 minus the notch height, 2400). Portrait uses the fallback when the
        // visible frame's top is negative; landscape uses it when the frame's left edge is at or
        // before 0.
        if (isPortrait ? top < 0 : rect.left <= 0) {
            return new Point(winH - NotchScreenCompat.getMeasuredNotchHeight(), winW);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return new Point(w, (h - NotchScreenCompat.getMeasuredNotchHeight()));
        }
        return new Point(w, h);
    }


    /**
     * In landscape, makes the navigation bar transparent and has the window draw the bar
     * backgrounds. On API 29 and above, turns off the system's contrast scrim for both bars in
     * every orientation.
     */
    public static void applyImmersiveWindow(Window dialogWindow) {
        if (dialogWindow == null) {
            return;
        }

        boolean isPortrait = TheeOperate.getOptions().isPortrait();
        if (!isPortrait) {
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialogWindow.setNavigationBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialogWindow.setStatusBarContrastEnforced(false);
            dialogWindow.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * with a Looper, and display callbacks arrive on that thread. Pass the same listener instance
     * to unregisterDisplayListener.
     */
    public static void registerDisplayListener(
            Activity activity, CustomDisplayListener customDisplayListener) {
        DisplayManager displayManager =
                (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(customDisplayListener, new Handler());
    }

    public static void unregisterDisplayListener(
            Activity activity, CustomDisplayListener customDisplayListener) {
        if (activity == null) {
            return;
        }

        if (customDisplayListener == null) {
            return;
        }

        DisplayManager displayManager =
                (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(customDisplayListener);
    }

    /**
     * Every callback is empty; subclasses override the ones they need.
     */
    public static class CustomDisplayListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int displayId) {}

        @Override
        public void onDisplayChanged(int displayId) {}

        @Override
        public void onDisplayRemoved(int displayId) {}
    }

    public static boolean isDisplayCutoutSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Cached cutout size in pixels, set only by fetchNotchSize. A value of 0 means not measured,
     * so later calls retry until a cutout is found.
     */
    public static int notchSize = 0;

    /**
     * Reports notchSize at once. If the size is still unmeasured on API 28 and above, it also
     * posts a read of the root window insets to the decor view's queue. The posted read calls back
     * a second time only if insets, a cutout and at least one bounding rect exist. It takes the
     * first rect's height in portrait and its width in landscape; for example, a rect from left 0
     * to right 96 gives 96.
     */
    public static void fetchNotchSize(Window window, AlListener<Integer> callback) {
        if (!isDisplayCutoutSupported() || window == null || notchSize != 0) {
            callback.onFinished(new AlResult<>(AlResult.OK, notchSize));
            return;
        }
        View decorView = window.getDecorView();
        decorView.post(
                () -> {
                    WindowInsets insets = decorView.getRootWindowInsets();
                    if (insets == null) {
                        return;
                    }
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout == null) {
                        return;
                    }
                    List<Rect> rects = cutout.getBoundingRects();
                    if (rects.size() == 0) {
                        return;
                    }
                    boolean isPortrait = TheeOperate.getOptions().isPortrait();
                    notchSize =
                            isPortrait
                                    ? rects.get(0).bottom
                                    - rects.get(0).top
                                    : rects.get(0).right
                                    - rects.get(0).left;
                    callback.onFinished(new AlResult<>(AlResult.OK, notchSize));
                });
        // This runs before the posted read, so callers first receive the old value, which is 0 on
        // a fresh measurement.
        callback.onFinished(new AlResult<>(AlResult.OK, notchSize));
    }

    /**
     * Registers, through ReceiverCompat, a receiver for closeAction and returns it for
     * unregisterCloseReceiver. With a null dialog, a close broadcast finishes the activity
     * instead. Errors during cancel or finish are logged, not rethrown.
     */
    public static BroadcastReceiver registerCloseReceiver(Activity activity, Dialog dialog) {

        // On the close broadcast, cancel the dialog, or finish the activity when there is no dialog.

        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (dialog == null) {
                                activity.finish();
                            } else {
                                dialog.cancel();
                            }

                        } catch (Throwable thr) {
                            AlLog.e(
                                    thr,
                                    "this is a user center register exception: %s",
                                    thr.getMessage());
                        }
                    }
                };

        ReceiverCompat.registerReceiver(
                receiver,
                UserCenterNewHandler.createCloseFilter());

        return receiver;
    }

    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            // Unregisters through the activity's Application; any failure, such as a receiver that
            // is not registered there, is ignored.
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }
}
