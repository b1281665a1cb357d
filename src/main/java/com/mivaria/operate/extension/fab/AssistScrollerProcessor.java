package com.mivaria.operate.extension.fab;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The ball's gestures: a drag moves it, a tap is a click, and on release it snaps to the nearer
 * side edge; after some idle time it tucks half of itself behind that edge.
 */
class AssistScrollerProcessor {
    static final long DOCK_DELAY_MS = 3000;

    private final EventSource source;
    private final AssistBallView ballView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    /** True while the ball is drawn partly beyond an edge. */
    public boolean docked;
    public int offsetX;
    public int offsetY;
    private int direction = -1;
    private float lastRawX;
    private float lastRawY;
    private float downRawX;
    private float downRawY;
    private boolean dragging;

    private final Runnable dockTask = new Runnable() {
        @Override
        public void run() {
            int half = ballView.getBallSize() / 2;
            int targetX = direction == AssistBallView.DIRECTION_RIGHT ? source.getScreenWidth() - half : -half;
            source.moveBy(targetX - source.getTouchX(), 0);
            source.dispatchDismiss();
        }
    };

    AssistScrollerProcessor(AssistScrollerView view) {
        this.source = view;
        this.ballView = view;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /** Works out, for the logical position (x, y), how far the ball is beyond the edges. */
    public void updatePosition(int x, int y) {
        int size = ballView.getBallSize();
        int maxX = source.getScreenWidth() - size;
        int maxY = source.getScreenHeight() - size;
        offsetX = x < 0 ? x : (x > maxX ? x - maxX : 0);
        offsetY = y < 0 ? y : (y > maxY ? y - maxY : 0);
        docked = offsetX != 0 || offsetY != 0;
        int newDirection = x + size / 2 < source.getScreenWidth() / 2
                ? AssistBallView.DIRECTION_LEFT : AssistBallView.DIRECTION_RIGHT;
        if (newDirection != direction) {
            direction = newDirection;
            source.updateDirection(direction);
        }
    }

    /** Snaps the ball fully onto the screen at the nearer side edge and restarts the idle time. */
    public void adjustPosition() {
        handler.removeCallbacks(dockTask);
        int size = ballView.getBallSize();
        int targetX = source.getTouchX() + size / 2 < source.getScreenWidth() / 2 ? 0 : source.getScreenWidth() - size;
        int targetY = Math.max(0, Math.min(source.getTouchY(), source.getScreenHeight() - size));
        source.moveBy(targetX - source.getTouchX(), targetY - source.getTouchY());
        handler.postDelayed(dockTask, DOCK_DELAY_MS);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(dockTask);
                downRawX = lastRawX = event.getRawX();
                downRawY = lastRawY = event.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getRawX() - downRawX) < touchSlop
                        && Math.abs(event.getRawY() - downRawY) < touchSlop) {
                    break;
                }
                dragging = true;
                source.moveBy((int) (event.getRawX() - lastRawX), (int) (event.getRawY() - lastRawY));
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                adjustPosition();
                if (!dragging) {
                    source.dispatchClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                adjustPosition();
                break;
            default:
                break;
        }
        return true;
    }

    public void release() {
        handler.removeCallbacks(dockTask);
    }
}
