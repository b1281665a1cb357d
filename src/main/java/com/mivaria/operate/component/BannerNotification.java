package com.mivaria.operate.component;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * A banner over the game's window at the top left: it slides in from the left, shows its text,
 * and goes away by its close button (a counted close when asked, see CloseAction), after a
 * countdown of the given seconds shown on it, or, without a countdown, after three seconds.
 */
public class BannerNotification {

    private static final long SHOW_MILLIS = 3000;
    private static final long FADE_MILLIS = 300;

    private final Activity activity;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    private final View view;
    private final TextView countdownView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int seconds;
    private final boolean countClose;
    private Runnable countdown;
    public boolean visible;

    public BannerNotification(Activity activity, CharSequence text, int seconds, boolean countClose) {
        this.activity = activity;
        this.windowManager = activity.getWindowManager();
        this.seconds = seconds;
        this.countClose = countClose;
        view = LayoutInflater.from(activity).inflate(Res.layout("thee_ope_component_banner"), null);
        ((TextView) view.findViewById(Res.id("thee_ope_banner_text"))).setText(text);
        countdownView = view.findViewById(Res.id("thee_ope_banner_count"));
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public void show() {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        layoutParams.x = -Math.max(view.getMeasuredWidth(), 8);
        windowManager.addView(view, layoutParams);
        visible = true;
        animate(true);
        if (seconds > 0) {
            countdown = new CountingRunnable(this, seconds, countdownView);
            countdownView.setText(Res.getString(Res.string("thee_ope_close_count"), seconds));
            countdownView.postDelayed(countdown, 1000);
        } else {
            countdownView.setVisibility(View.GONE);
            handler.postDelayed(new VisibleRunnable(this, this), SHOW_MILLIS);
        }
        view.findViewById(Res.id("thee_ope_banner_close"))
                .setOnClickListener(new CloseAction(this, countClose, countdownView, countdown));
    }

    /** Slides in from the left edge, or fades out and then closes. */
    public void animate(boolean show) {
        if (show) {
            handler.post(new SlideRunnable(this, -layoutParams.x, 0, handler));
        } else {
            view.animate().alpha(0f).setDuration(FADE_MILLIS).start();
            handler.postDelayed(new RecycleRunnable(this), FADE_MILLIS);
        }
    }

    /** Fades out after the delay. */
    public void dismissAfter(long delayMillis) {
        handler.postDelayed(new HiddenRunnable(this), delayMillis);
    }

    /** Takes the banner off the window at once; nothing is pending afterwards. */
    public void close() {
        handler.removeCallbacksAndMessages(null);
        if (countdown != null) {
            countdownView.removeCallbacks(countdown);
        }
        if (visible) {
            visible = false;
            windowManager.removeViewImmediate(view);
        }
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public View getView() {
        return view;
    }
}
