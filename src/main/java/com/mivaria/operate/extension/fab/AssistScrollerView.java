/*
 * Floating ball view placed straight into a window through WindowManager, with its position kept
 * in two forms: touchX/touchY, which may run up to half a ball past a screen edge, and
 * layoutParams.x/y, which setPosition clamps so the whole ball stays on screen. Touch events go to
 * an AssistScrollerProcessor, which drives moveBy and adjustPosition and reads the screen size and
 * touch position back through the getters. Clicks and dismissals reach one OnEventListener. moveBy
 * has no effect until show has set attached. savePosition and restorePosition keep the position as
 * fractions of the screen size.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.List;

class AssistScrollerView extends AssistBallView implements AssistLifeCycleManger.OnScreenChangedObserver, EventSource {

    /**
     * Receives every touch event; moveBy copies its docked state and its offsets after each
     * position update.
     */
    public final AssistScrollerProcessor processor = new AssistScrollerProcessor(this);

    public final WindowManager.LayoutParams layoutParams;
    public final WindowManager windowManager;
    /**
     * Read once in the constructor and replaced only by onScreenChanged; setPosition and the saved
     * fractions are measured against these.
     */
    public int screenWidth;
    public int screenHeight;
    public OnEventListener listener;
    public boolean attached;
    /**
     * Position that moveBy adds deltas to; setPosition clamps it less tightly than the layout
     * position.
     */
    public int touchX;
    public int touchY;
    /**
     * Layout position last sent to the window manager, so that moveBy skips the window call when
     * nothing changed.
     */
    public int lastX;
    public int lastY;
    /**
     * Bound to the main looper; the window add and remove are posted here.
     */
    public final Handler handler;

    public AssistScrollerView(Context context, Conf conf) {
        super(context, conf);
        layoutParams = LayoutParamUtils.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> pair = LayoutParamUtils.getScreenSize(context);
        screenWidth = pair.first;
        screenHeight = pair.second;

        attached = false;
        handler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void setupView(Context context, boolean portrait) {

    }


    /**
     * Runs only while attached, so drags that arrive before show or after removeFromWindow are
     * dropped.
     */
    @Override
    public void moveBy(int dx, int dy) {
        if (!attached) {
            return;
        }

        // Deltas are added to the touch position, not the clamped layout position, so a drag past
        // an edge keeps its place up to the half-ball limit.
        touchX += dx;
        touchY += dy;

        setPosition(touchX, touchY);
        processor.updatePosition(touchX, touchY);
        docked = processor.docked;
        applyOffset(processor.offsetX, processor.offsetY);

        // Compares against the last pushed layout position so that repeated moves against an edge,
        // which clamp to the same x and y, make no window call.
        if (lastX != layoutParams.x || lastY != layoutParams.y) {
            lastX = layoutParams.x;
            lastY = layoutParams.y;

            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Throwable e) {
                AlLog.e(e, "this is a ball move exception: %s", e.getMessage());
            }
        }
    }

    @Override
    public int getTouchX() {
        return touchX;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public void dispatchClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    @Override
    public int getTouchY() {
        return touchY;
    }


    /**
     * The view is added with its own windowManager field; the local one taken from the activity's
     * Application is only logged.
     */
    public void show() {
        Activity activity = OperateProvider.getInstance().getCurrentActivity();
        if (!attached && AlChecker.isActivityValid(activity)) {
            final WindowManager windowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
            handler.post(() -> {
                try {

                    AssistScrollerView.this.windowManager.addView(AssistScrollerView.this, layoutParams);
                    AlLog.v("[FAB] %s:%s, [%s, %s]", AssistScrollerView.this.windowManager.hashCode(), windowManager.hashCode(), layoutParams.x, layoutParams.y);
                } catch (Throwable e) {
                    AlLog.e(e, "this is a ball attach exception: %s", e.getMessage());
                }
            });
            // Set at once rather than inside the posted task, so a second show before the task
            // runs does not post a second addView.
            attached = true;
        }
        // Runs on every call, so show also settles the position of a view that is already
        // attached.
        processor.adjustPosition();
    }

    public boolean isAttached() {
        return attached;
    }

    public void refreshPosition() {
        processor.adjustPosition();
    }

    /**
     * Turns the saved fractions back into pixels for the current screen, e.g. pctX 0.5 on a
     * 1080-wide screen gives x = 540.
     */
    public void restorePosition() {
        final float pctX = SdkPreference.instance(getClass().getName()).getFloat("pctX", -1.00f);
        final float pctY = SdkPreference.instance(getClass().getName()).getFloat("pctY", -1.00f);
        final int x = (int) (screenWidth * pctX);
        final int y = (int) (screenHeight * pctY);
        // Only when both fractions are still the -1 default is the starting position used: in
        // portrait, at x 0 a seventh of the free height down plus 6 dp; otherwise a seventh of the
        // free width across at y 0.
        if (pctX == -1.00f && pctY == -1.00f) {
            if (TheeOperate.getOptions().isPortrait()) {
                setPosition(0, (screenHeight - getBallSize()) / 7 + Res.dip2px(6.0F));
            } else {
                setPosition((screenWidth - getBallSize()) / 7, 0);
            }
        } else {
            setPosition(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return processor.onTouchEvent(event);
    }

    /**
     * Stores the clamped layout position as a fraction of the screen, e.g. x 540 on a 1080-wide
     * screen saves 0.5, so a restore on another screen size lands in the same relative place.
     */
    public void savePosition() {
        float pctX = (float) layoutParams.x / screenWidth;
        float pctY = (float) layoutParams.y / screenHeight;
        SdkPreference.instance(getClass().getName()).putFloat("pctX", pctX).apply();
        SdkPreference.instance(getClass().getName()).putFloat("pctY", pctY).apply();
    }

    /**
     * Does nothing when the size is unchanged, or when the view is neither attached nor has a
     * listener.
     */
    @Override
    public void onScreenChanged(int newWidth, int newHeigth) {
        if ((!attached && listener == null) || (newWidth == screenWidth && newHeigth == screenHeight)) {
            return;
        }
        Activity activity = OperateProvider.getInstance().getCurrentActivity();
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (runningTaskInfo != null && runningTaskInfo.size() > 0) {
            ComponentName top = runningTaskInfo.get(0).topActivity;
            // The new size is taken only when the class of the top activity in the top running
            // task matches the current activity's class.
            if (top != null && top.getClassName().equals(OperateProvider.getInstance().getCurrentActivity().getClass().getName())) {
                screenWidth = newWidth;
                screenHeight = newHeigth;
                processor.adjustPosition();
                // Settles the position at once and again 100 ms later, on the calling thread's
                // looper.
                new Handler(Looper.myLooper()).postDelayed(processor::adjustPosition, 100);
            }
        }

    }

    /**
     * Layout x and y are clamped to 0..screen minus ball size, while touch x and y are clamped to
     * minus half a ball..screen minus half a ball; e.g. width 1080, ball 120: x -100 gives layout
     * 0 and touch -60, and x 1050 gives layout 960 and touch 1020.
     */
    public final void setPosition(int x, int y) {
        touchX = x;
        touchY = y;
        layoutParams.x = x;
        layoutParams.y = y;

        final int squareOuterSide = getBallSize();
        final int squareInnerSide = getBallSize() / 2;

        if (x < 0) {
            layoutParams.x = 0;
        } else if (x > screenWidth - squareOuterSide) {
            layoutParams.x = screenWidth - squareOuterSide;
        }
        if (y < 0) {
            layoutParams.y = 0;
        } else if (y > screenHeight - squareOuterSide) {
            layoutParams.y = screenHeight - squareOuterSide;
        }

        if (x < -squareInnerSide) {
            touchX = -squareInnerSide;
        } else if (x > screenWidth - squareInnerSide) {
            touchX = screenWidth - squareInnerSide;
        }
        if (y < -squareInnerSide) {
            touchY = -squareInnerSide;
        } else if (y > screenHeight - squareInnerSide) {
            touchY = screenHeight - squareInnerSide;
        }

    }

    /**
     * The listener is told first, and afterDismiss runs even when no listener is set.
     */
    @Override
    public void dispatchDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
        afterDismiss();
    }

    @Override
    public void updateDirection(int direction) {
        setDirection(direction);
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * With keepListener true the listener survives, so a later show still reports clicks to it.
     */
    public void removeFromWindow(boolean keepListener) {
        if (attached) {
            processor.release();
            if (!keepListener) {
                listener = null;
            }
            handler.post(() -> {
                try {
                    // Checked inside the posted task because the view may never have been added,
                    // for example when show's addView threw.
                    if (!isAttachedToWindow()) {
                        return;
                    }

                    windowManager.removeViewImmediate(AssistScrollerView.this);
                } catch (Throwable e) {
                    AlLog.e(e, "this is a ball remove exception: %s", e.getMessage());
                }
            });
            // Cleared at once, so moveBy stops before the posted removal runs.
            attached = false;
        }
    }

    public void setEventListener(OnEventListener listener) {
        this.listener = listener;
    }


    public interface OnEventListener {
        void onClick();

        void onDismiss();
    }
}
