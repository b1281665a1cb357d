package com.mivaria.operate.support.data;

/**
 * Receives a result as a code (0 success), a message and a value.
 */
public interface DataListener<T> {
    void onFinished(int code, String message, T data);
}
