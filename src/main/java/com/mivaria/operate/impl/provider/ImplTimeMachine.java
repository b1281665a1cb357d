package com.mivaria.operate.impl.provider;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ticks its observers on the main thread every period (in seconds) while started: at once with
 * totalTime 0 and delta 0, then with totalTime counting the ticks and delta the period.
 */
public class ImplTimeMachine {
    private final int period;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TimeObserver> observers = new CopyOnWriteArrayList<>();
    private boolean running;
    private long ticks;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long delta = ticks == 0 ? 0 : period;
            for (TimeObserver observer : observers) {
                if (observer instanceof RelativeConditionTask && ((RelativeConditionTask) observer).cancelled) {
                    observers.remove(observer);
                    continue;
                }
                observer.onTick(Looper.myLooper() == Looper.getMainLooper(), System.currentTimeMillis(), ticks, delta);
            }
            ticks++;
            if (running) {
                handler.postDelayed(this, period * 1000L);
            }
        }
    };

    public ImplTimeMachine(int period) {
        this.period = period;
    }

    public void addObserver(TimeObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    public void removeObserver(TimeObserver observer) {
        observers.remove(observer);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        ticks = 0;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public interface TimeObserver {
        void onTick(boolean isUiThread, long curTime, long totalTime, long delta);
    }

    /** A task that waits until its duration (seconds) has elapsed; cancel() takes it off the machine. */
    public abstract static class RelativeConditionTask implements TimeObserver {
        public long elapsed;
        public final long duration;
        boolean cancelled;

        public RelativeConditionTask(int duration) {
            this.duration = duration;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
