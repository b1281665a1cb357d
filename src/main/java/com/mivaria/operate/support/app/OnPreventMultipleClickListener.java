package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming within {@link #MIN_CLICK_INTERVAL} ms of the last
 * one it let through, so a double tap does not run an action twice.
 */
public abstract class OnPreventMultipleClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_INTERVAL = 500;

    /** Uptime of the last click let through; -1 before the first. */
    private long lastClickTime = -1;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (lastClickTime >= 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        OnPreventMultipleClick(v);
    }

    /** Handles a click that was let through. */
    public abstract void OnPreventMultipleClick(View v);
}
