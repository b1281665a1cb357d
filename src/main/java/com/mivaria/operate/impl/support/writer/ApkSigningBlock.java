/*
 * Builds an APK signing block from id-value payloads and writes it little-endian. The layout is a
 * leading size, one length-prefixed pair per payload, the same size again, then the 16-byte magic.
 */
package com.mivaria.operate.impl.support.writer;

import java.io.DataOutput;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ApkSigningBlock {
    /**
     * Pairs are written in insertion order; ids are not checked for duplicates.
     */
    public List<ApkSigningPayload> payloads = new ArrayList<ApkSigningPayload>();

    public void addPayload(ApkSigningPayload asp) {
        payloads.add(asp);
    }

    public long writeTo(DataOutput output) {
        // Starts at 24 for the trailing 8-byte size and the 16-byte magic; the leading size field
        // is not counted. One 10-byte payload gives 24 + 8 + 4 + 10 = 46.
        long totalSize = 24;

        for (int i = 0; i < payloads.size(); i++) {
            totalSize += 8 + 4 + payloads.get(i).getData().length;
        }

        try {
            ByteBuffer buf = ByteBuffer.allocate(8);

            buf.order(ByteOrder.LITTLE_ENDIAN);

            // Size excluding size field
            buf.putLong(totalSize);

            buf.flip();

            output.write(buf.array());

            for (int i = 0; i < payloads.size(); i++) {
                ApkSigningPayload asp = payloads.get(i);
                byte[] payload = asp.getData();

                // Each pair length counts the 4-byte id plus the data, but not its own 8 bytes.
                buf = ByteBuffer.allocate(8);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                // Size excluding size field
                buf.putLong(4 + payload.length);

                buf.flip();

                output.write(buf.array());

                buf = ByteBuffer.allocate(4);
                buf.order(ByteOrder.LITTLE_ENDIAN);
                buf.putInt(asp.id);
                buf.flip();
                output.write(buf.array());

                output.write(payload);
            }

            buf = ByteBuffer.allocate(8);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // Size excluding size field
            buf.putLong(totalSize);

            buf.flip();

            output.write(buf.array());


            buf = ByteBuffer.allocate(16);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // "APK Sig Block 42" magic
            buf.putLong(2334950737559900225L);
            buf.putLong(3617552046287187010L);
            buf.flip();

            output.write(buf.array());
        } catch (Exception e) {
            // A write error is passed on, so the caller does not go on with a partial block.
            throw new IllegalStateException("signing block write failed", e);
        }

        // Excludes the leading 8-byte size field, so a full write emits this value plus 8 bytes,
        // 54 for the 46 example.
        return totalSize;
    }

}
