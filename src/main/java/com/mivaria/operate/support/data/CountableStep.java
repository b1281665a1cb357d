package com.mivaria.operate.support.data;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * Joins a given number of steps: the listener hears once, with the first failure or, when every
 * step has succeeded, with OK.
 */
public class CountableStep {
    private final int total;
    private final AlListener<Void> listener;
    private int done;
    private boolean finished;

    public CountableStep(int total, AlListener<Void> listener) {
        this.total = total;
        this.listener = listener;
    }

    public synchronized void onStep(AlResult<?> result) {
        if (finished) {
            return;
        }
        if (!result.success()) {
            finished = true;
            listener.onFinished(new AlResult<>(result));
        } else if (++done >= total) {
            finished = true;
            listener.onFinished(AlResult.OK);
        }
    }
}
