/*
 * Computes MD5 digests as lower-case hex. The String overload encodes the text as UTF-8 and treats
 * null as empty, so null and "" give the same digest.
 */
package com.mivaria.operate.support.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sign {

    public static String md5(String text) {
        return md5((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex md5 of the bytes. */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255, so each byte prints as exactly two hex
                // digits, e.g. -1 as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
