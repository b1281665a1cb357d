package com.mivaria.operate.account.onekey.main;

import android.text.TextUtils;

import com.mivaria.operate.support.security.Sign;

/** The signature of a one-key login request: md5 of its values joined by "&", in key order. */
public class Api {

    public static String sign(String... values) {
        return Sign.md5(TextUtils.join("&", values));
    }
}
