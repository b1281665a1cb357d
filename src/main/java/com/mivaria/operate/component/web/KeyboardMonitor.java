package com.mivaria.operate.component.web;

import android.view.View;
import android.view.Window;

/**
 * Watches a window for the soft keyboard coming up and going away (from the height of the
 * window's visible frame, see KeyboardMonitor$1) and tells the bound listener.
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
    private final KeyboardMonitor$1 layoutListener;
    private OnChangedListener listener;
    private int lastHeight;
    private int maxHeight;
    private int keyboardHeight;
    private boolean keyboardShowing;

    /** Starts watching the window in the display mode ({@link #DISPLAY_MODE_AUTO}, ...). */
    public KeyboardMonitor(Window window, int displayMode) {
        this.displayMode = displayMode;
        this.contentView = window.getDecorView();
        this.layoutListener = new KeyboardMonitor$1(this, displayMode == DISPLAY_MODE_PORTRAIT, window);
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
}
