package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Pair;

/**
 * Owns the ball shown over one game activity: makes it, shows and hides it (keeping its place),
 * follows screen changes and passes its clicks on.
 */
public class AssistBallProxy implements AssistScrollerView.OnEventListener {
    private final Activity activity;
    private final AssistBall.Builder builder;
    AssistScrollerView view;
    private AssistLifeCycleManger lifeCycleManger;
    private AssistBall.OnAssistBallEventListener eventListener;

    public AssistBallProxy(AssistBall.Builder builder) {
        this.builder = builder;
        this.activity = builder.activity;
    }

    /** Makes the ball at its saved place, shows it and asks for its red dot. */
    public void init() {
        view = new AssistScrollerView(activity, builder.conf);
        view.setEventListener(this);
        lifeCycleManger = new AssistLifeCycleManger(activity, view);
        lifeCycleManger.register();
        prepare();
        show(true, false);
    }

    /** Brings the screen size up to date and asks the backend for the red dot. */
    public void prepare() {
        Pair<Integer, Integer> size = LayoutParamUtils.getScreenSize(activity);
        view.screenWidth = size.first;
        view.screenHeight = size.second;
        RedDotProvider.getInstance().request(view, false);
    }

    /**
     * restore: place the ball where it was saved (else at its default place); refresh: ask again
     * for the red dot.
     */
    public void show(boolean restore, boolean refresh) {
        if (restore) {
            view.restorePosition();
        }
        view.setEventListener(this);
        view.show();
        if (refresh) {
            RedDotProvider.getInstance().request(view, true);
        }
    }

    /** Takes the ball off the screen; its place is kept for the next show. */
    public void hide() {
        if (view.isAttached()) {
            view.savePosition();
        }
        view.removeFromWindow(true);
    }

    public void destroy() {
        hide();
        view.setEventListener(null);
        if (lifeCycleManger != null) {
            lifeCycleManger.unregister();
        }
    }

    public boolean isShowing() {
        return view != null && view.isAttached();
    }

    public int getActivityHash() {
        return activity.hashCode();
    }

    public void setEventListener(AssistBall.OnAssistBallEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /** A new account: its red dot is asked for. */
    public void onAccountSwitched() {
        RedDotProvider.getInstance().request(view, false);
    }

    /** The user centre shows what the red dot pointed at. */
    public void onUserCenterOpened() {
        RedDotProvider.getInstance().dismissRedDot();
    }

    public void setBitmap(Bitmap bitmap) {
        view.setBitmap(bitmap);
    }

    @Override
    public void onClick() {
        if (eventListener != null) {
            eventListener.onBallClick();
        }
    }

    @Override
    public void onDismiss() {
        view.savePosition();
    }
}
