package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

/**
 * Tells the ball when the game's screen changes size (rotation, split screen): registered on the
 * application while the ball lives.
 */
class AssistLifeCycleManger implements ComponentCallbacks {

    public interface OnScreenChangedObserver {
        void onScreenChanged(int width, int height);
    }

    private final Activity activity;
    private final OnScreenChangedObserver observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered;

    AssistLifeCycleManger(Activity activity, OnScreenChangedObserver observer) {
        this.activity = activity;
        this.observer = observer;
    }

    void register() {
        if (!registered) {
            activity.getApplication().registerComponentCallbacks(this);
            registered = true;
        }
    }

    void unregister() {
        if (registered) {
            activity.getApplication().unregisterComponentCallbacks(this);
            registered = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new size is read after the change has been laid out.
        handler.post(() -> {
            Pair<Integer, Integer> size = LayoutParamUtils.getScreenSize(activity);
            observer.onScreenChanged(size.first, size.second);
        });
    }

    @Override
    public void onLowMemory() {
    }
}
