package com.mivaria.operate.provider;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ticks its tasks on the main thread every given number of seconds while started.
 */
public class TimeMachine {
    private final long periodMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PeriodTask> tasks = new CopyOnWriteArrayList<>();
    private boolean running;
    private boolean reset;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            boolean first = reset;
            reset = false;
            for (PeriodTask task : tasks) {
                task.repeat(first, now);
            }
            if (running) {
                handler.postDelayed(this, periodMillis);
            }
        }
    };

    public TimeMachine(int periodSeconds) {
        this.periodMillis = periodSeconds * 1000L;
    }

    public void addTask(PeriodTask task) {
        tasks.add(task);
    }

    public void removeTask(PeriodTask task) {
        tasks.remove(task);
    }

    /** Ticks at once, then every period, until cancelled. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        reset = true;
        handler.post(tick);
    }

    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }

    /** A task that repeats at most {@link #total} times, counting its ticks from 0. */
    public abstract static class PeriodTask {
        protected final long total;
        private long repeatCount;

        public PeriodTask(long total) {
            this.total = total;
        }

        /**
         * One tick: isReset on the first tick after the machine (re)started; the count of the
         * previous tick and of this one; the tick's time (elapsed-realtime millis).
         */
        public abstract void onRepeat(boolean isReset, long preRepeatCount, long repeatCount, long currentTime);

        void repeat(boolean isReset, long now) {
            if (repeatCount >= total) {
                return;
            }
            long count = repeatCount++;
            onRepeat(isReset, count - 1, count, now);
        }
    }
}
