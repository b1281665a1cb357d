/*
 * URL-encodes text as UTF-8 form data, so spaces become '+'. Null answers "", and the raw text is
 * answered if the charset were missing.
 */
package com.mivaria.operate.support.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Encode {

    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
