/*
 * Stands in for the outside library com.m.channel (not available from a registry). It does the real
 * work: reading id-value pairs of an APK Signing Block, writing one, or serialising a value.
 */
package com.m.channel;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a value into a string that can be stored.
 */
public class XBoxUtils {
    /**
     * A Serializable value becomes its Java serialisation in Base64 (NO_WRAP); any other value its
     * toString(); null stays null.
     */
    public static String serialize(Object value) {
        if (!(value instanceof Serializable)) {
            return value == null ? null : value.toString();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return value.toString();
        }
    }
}
