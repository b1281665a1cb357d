package com.mivaria.operate.extension.fab;

/**
 * What AssistScrollerProcessor drives: the ball's logical position, the screen it moves on and
 * the events a gesture ends in.
 */
interface EventSource {

    void moveBy(int dx, int dy);

    int getTouchX();

    int getTouchY();

    int getScreenWidth();

    int getScreenHeight();

    void dispatchClick();

    /** The ball has tucked itself half behind the edge after the idle time. */
    void dispatchDismiss();

    /** The edge the ball rests on: {@link AssistBallView#DIRECTION_LEFT} or {@link AssistBallView#DIRECTION_RIGHT}. */
    void updateDirection(int direction);
}
