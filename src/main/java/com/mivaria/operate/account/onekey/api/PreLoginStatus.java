package com.mivaria.operate.account.onekey.api;

/** The state of a carrier pre-login: whether it succeeded and the masked number it found. */
public interface PreLoginStatus {
    boolean isSuccess();

    String getMaskedPhone();
}
