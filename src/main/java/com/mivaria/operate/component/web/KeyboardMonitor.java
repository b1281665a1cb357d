package com.mivaria.operate.component.web;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.component.notch.NotchScreenCompat;

/**
 * Watches a window for the soft keyboard coming up and going away (from the height of the
 * window's visible frame, see FrameHeightListener) and tells the bound listener.
 */
public class KeyboardMonitor {

    /** Display mode: measure as the game's orientation says. */
    public static final int DISPLAY_MODE_AUTO = 0;
    /** Display mode: always measure as portrait. */
    public static final int DISPLAY_MODE_PORTRAIT = 1;

    public interface OnChangedListener {
        void onKeyboardChanged(boolean visible, int height);
    }

    private final int displayMode;
    private final View contentView;
    private final FrameHeightListener layoutListener;
    private OnChangedListener listener;
    private int lastHeight;
    private int maxHeight;
    private int keyboardHeight;
    private boolean keyboardShowing;

    /** Starts watching the window in the display mode ({@link #DISPLAY_MODE_AUTO}, ...). */
    public KeyboardMonitor(Window window, int displayMode) {
        this.displayMode = displayMode;
        this.contentView = window.getDecorView();
        this.layoutListener = new FrameHeightListener(this, displayMode == DISPLAY_MODE_PORTRAIT, window);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /** The listener told of each change; replaces the earlier one. */
    public void bind(OnChangedListener listener) {
        this.listener = listener;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /** Stops watching; nothing is told afterwards. */
    public void release() {
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        listener = null;
    }

    static View getContentView(KeyboardMonitor monitor) {
        return monitor.contentView;
    }

    static int getLastHeight(KeyboardMonitor monitor) {
        return monitor.lastHeight;
    }

    static void setLastHeight(KeyboardMonitor monitor, int height) {
        monitor.lastHeight = height;
    }

    static int getMaxHeight(KeyboardMonitor monitor) {
        return monitor.maxHeight;
    }

    static void setMaxHeight(KeyboardMonitor monitor, int height) {
        monitor.maxHeight = height;
    }

    static int getKeyboardHeight(KeyboardMonitor monitor) {
        return monitor.keyboardHeight;
    }

    static void setKeyboardHeight(KeyboardMonitor monitor, int height) {
        monitor.keyboardHeight = height;
    }

    static void setKeyboardShowing(KeyboardMonitor monitor, boolean showing) {
        monitor.keyboardShowing = showing;
    }

    static OnChangedListener getListener(KeyboardMonitor monitor) {
        return monitor.listener;
    }

    /** The navigation bar's height from the system's resources; 0 where it has none. */
    static int getNavigationBarHeight(KeyboardMonitor monitor, Window window) {
        int id = window.getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : window.getContext().getResources().getDimensionPixelSize(id);
    }

    /** Tells the listener that the keyboard came up, with its height. */
    static void notifyKeyboardShown(KeyboardMonitor monitor, int height) {
        monitor.keyboardShowing = true;
        if (monitor.listener != null) {
            monitor.listener.onKeyboardChanged(true, height);
        }
    }

    /**
     * Infers keyboard show and hide from changes in the height of the content view's visible display
     * frame, compared with a stored last height.
     */
    private static final class FrameHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final KeyboardMonitor monitor;

        public final boolean forced;

        public final Window window;

        public FrameHeightListener(KeyboardMonitor monitor, boolean forced, Window window) {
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
            boolean isPortrait = forced || TheeOperate.getOptions().isPortrait();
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
}
