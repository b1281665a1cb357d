package com.mivaria.operate.component.web;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;

/**
 * Infers keyboard show and hide from changes in the height of the content view's visible display
 * frame, compared with a stored last height.
 */
class KeyboardMonitor$1 implements ViewTreeObserver.OnGlobalLayoutListener {

    public final KeyboardMonitor monitor;

    public final boolean forced;

    public final Window window;

    public KeyboardMonitor$1(KeyboardMonitor monitor, boolean forced, Window window) {
        this.monitor = monitor;
        this.forced = forced;
        this.window = window;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        KeyboardMonitor.getContentView(monitor).getWindowVisibleDisplayFrame(rect);
        int displayHeight = rect.height();
        // The first layout only records the baseline height and reports nothing.
        if (KeyboardMonitor.getLastHeight(monitor) == 0) {
            KeyboardMonitor.setLastHeight(monitor, displayHeight);
            return;
        }
        // Keeps the tallest baseline seen so far.
        if (KeyboardMonitor.getMaxHeight(monitor) < KeyboardMonitor.getLastHeight(monitor)) {
            KeyboardMonitor.setMaxHeight(monitor, KeyboardMonitor.getLastHeight(monitor));
        }
        // Counts as portrait when forced or when the options say portrait.
        boolean isPortrait = !forced && !TheeOperate.getOptions().isPortrait() ? false : true;
        int notchHeight = NotchScreenCompat.getNotchHeight(window.getContext());
        int landOffset = NotchScreenCompat.getLandscapeOffset(window.getContext());
        // Notch height is subtracted only in portrait on a notched screen.
        int insetTop = NotchScreenCompat.hasNotch() && isPortrait ? notchHeight : 0;
        int navBarHeight = KeyboardMonitor.getNavigationBarHeight(monitor, window);
        // The offset only applies in landscape and only when it is small enough
        landOffset = isPortrait || landOffset > 90 ? 0 : landOffset;
        if (isPortrait || (KeyboardMonitor.getLastHeight(monitor) - insetTop > navBarHeight)) {
            if (KeyboardMonitor.getLastHeight(monitor) != displayHeight) {
                // Shrink plus landscape offset; e.g. 1800 to 1000 with offset 0 gives 800.
                KeyboardMonitor.setKeyboardHeight(monitor, KeyboardMonitor.getLastHeight(monitor) - displayHeight + landOffset);
                // A shrink of more than 200px means the keyboard came up, a growth of more than 200px that it went away
                if (KeyboardMonitor.getKeyboardHeight(monitor) > 200) {
                    KeyboardMonitor.notifyKeyboardShown(monitor, KeyboardMonitor.getKeyboardHeight(monitor));
                    // The baseline moves only when an event fires, so changes of 200px or less
                    // keep comparing against the old height.
                    KeyboardMonitor.setLastHeight(monitor, displayHeight);
                } else if (displayHeight - KeyboardMonitor.getLastHeight(monitor) > 200) {
                    // Without a listener the hide is not reported and the showing flag is left
                    // alone, but the baseline still moves.
                    if (KeyboardMonitor.getListener(monitor) != null) {
                        KeyboardMonitor.setKeyboardShowing(monitor, false);
                        KeyboardMonitor.getListener(monitor).onKeyboardChanged(false, displayHeight - KeyboardMonitor.getLastHeight(monitor) + landOffset);
                    }
                    KeyboardMonitor.setLastHeight(monitor, displayHeight);
                }
            }
        }
    }
}
