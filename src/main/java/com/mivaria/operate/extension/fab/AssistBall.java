package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.graphics.Color;

import com.mivaria.operate.support.Res;

/**
 * The floating ball's parts: its click listener and the builder that AssistBallProxy makes the
 * ball from.
 */
public class AssistBall {
    /** Size of the ball in dp. */
    static final float BALL_SIZE_DP = 48f;

    public interface OnAssistBallEventListener {
        void onBallClick();
    }

    public static Builder newBuilder(Activity activity) {
        return new Builder(activity);
    }

    /** The activity the ball is shown over and the look it starts with. */
    public static class Builder {
        final Activity activity;
        final AssistBallView.Conf conf = new AssistBallView.Conf();

        Builder(Activity activity) {
            this.activity = activity;
            conf.ballSize = Res.dip2px(BALL_SIZE_DP);
            // Plain disc until the implementation module hands over its image.
            conf.ballColor = Color.rgb(0x2F, 0x80, 0xED);
        }
    }
}
