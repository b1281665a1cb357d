package com.mivaria.operate.support;

/**
 * Receives the outcome of an asynchronous step.
 */
public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
