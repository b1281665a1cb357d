package com.mivaria.operate.support.data;

/**
 * Receives a result as a code (0 success) and a message.
 */
public interface ResultListenerIS {
    void onResult(int code, String message);
}
