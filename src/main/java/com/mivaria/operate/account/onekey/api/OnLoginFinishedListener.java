package com.mivaria.operate.account.onekey.api;

/** Told the end of a one-key login: a code (0 success), a message and, on success, the number's login. */
public interface OnLoginFinishedListener {
    void onFinished(long code, String message, OneKeyUser user);
}
