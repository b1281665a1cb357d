package com.mivaria.operate.impl.support.writer;

/**
 * One id-value pair of an APK signing block: a 4-byte id and its raw value.
 */
public class ApkSigningPayload {
    public final int id;
    private final byte[] data;

    public ApkSigningPayload(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
