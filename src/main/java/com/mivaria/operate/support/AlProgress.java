package com.mivaria.operate.support;

/**
 * A listener that also hears the start and the progress of a long step.
 */
public abstract class AlProgress<T> implements AlListener<T> {

    public void onStart() {
    }

    /** Progress values, e.g. bytes done and bytes in all. */
    public void onProgress(long... values) {
    }
}
