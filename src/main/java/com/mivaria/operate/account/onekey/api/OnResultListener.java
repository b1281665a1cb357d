package com.mivaria.operate.account.onekey.api;

/** Told the outcome of a one-key step: a code (0 success) and a message. */
public interface OnResultListener {
    void onResult(long code, String message);
}
