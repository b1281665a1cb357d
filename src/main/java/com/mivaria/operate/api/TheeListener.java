package com.mivaria.operate.api;

/**
 * The game's callback for an SDK call: whether it succeeded, a code (0 success) and a message.
 */
public interface TheeListener {
    void onResult(boolean isSuccess, int code, String msg);
}
