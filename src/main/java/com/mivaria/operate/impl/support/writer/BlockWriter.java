package com.mivaria.operate.impl.support.writer;

import com.mivaria.operate.support.AlLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stamps a value into an APK's signing block, which sits just before the central directory and is
 * not covered by the v2 signature. The value goes under CHANNEL_BLOCK_ID as JSON {"channel": value},
 * the form the SDK reads back (ChannelIdProvider). Other pairs are kept; a missing block is created.
 */
public class BlockWriter {
    /** Id of the pair that carries the channel JSON (ChannelIdProvider.CHANNEL_SIGN_BLOCK_ID). */
    public static final int CHANNEL_BLOCK_ID = 0x4399FFFF;
    public static final String CHANNEL_JSON_KEY = "channel";

    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;

    /**
     * Puts {"channel": value} under CHANNEL_BLOCK_ID, replacing an older pair of that id, and moves
     * the central directory offset in the End of Central Directory. Failures are only logged.
     */
    public static void write(File apk, String value) {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "rw")) {
            Layout layout = locate(raf);
            Map<Integer, byte[]> pairs = layout.pairs(raf);
            byte[] json = new JSONObject().put(CHANNEL_JSON_KEY, value).toString()
                    .getBytes(StandardCharsets.UTF_8);
            pairs.put(CHANNEL_BLOCK_ID, json);

            ApkSigningBlock block = new ApkSigningBlock();
            for (Map.Entry<Integer, byte[]> pair : pairs.entrySet()) {
                block.addPayload(new ApkSigningPayload(pair.getKey(), pair.getValue()));
            }
            ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
            block.writeTo(new DataOutputStream(blockBytes));

            // Central directory and EOCD move behind the new block.
            byte[] tail = new byte[(int) (raf.length() - layout.cdOffset)];
            raf.seek(layout.cdOffset);
            raf.readFully(tail);
            long newCdOffset = layout.blockStart + blockBytes.size();
            ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) (layout.eocdOffset - layout.cdOffset) + 16, (int) newCdOffset);

            raf.setLength(layout.blockStart);
            raf.seek(layout.blockStart);
            raf.write(blockBytes.toByteArray());
            raf.write(tail);
        } catch (Exception e) {
            AlLog.e(e, "[BlockWriter] write signing block of %s failed: %s", apk, e.getMessage());
        }
    }

    /**
     * Returns the id-value pairs of the APK's signing block in file order; empty when the APK has
     * no signing block. Shared with the channel reader so that both parse the block one way.
     */
    public static Map<Integer, byte[]> readPairs(File apk) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            return locate(raf).pairs(raf);
        }
    }

    private static Layout locate(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        if (length < EOCD_MIN_SIZE) {
            throw new IOException("not a zip file");
        }
        // The EOCD is the last record; its comment (at most 65535 bytes) may follow it.
        int scan = (int) Math.min(length, EOCD_MIN_SIZE + 0xFFFF);
        ByteBuffer end = read(raf, length - scan, scan);
        long eocdOffset = -1;
        for (int i = scan - EOCD_MIN_SIZE; i >= 0; i--) {
            if (end.getInt(i) == EOCD_SIGNATURE
                    && (end.getShort(i + 20) & 0xFFFF) == scan - EOCD_MIN_SIZE - i) {
                eocdOffset = length - scan + i;
                break;
            }
        }
        if (eocdOffset < 0) {
            throw new IOException("no end of central directory");
        }
        long cdOffset = end.getInt((int) (eocdOffset - (length - scan)) + 16) & 0xFFFFFFFFL;

        Layout layout = new Layout();
        layout.eocdOffset = eocdOffset;
        layout.cdOffset = cdOffset;
        layout.blockStart = cdOffset;
        if (cdOffset >= 32) {
            ByteBuffer footer = read(raf, cdOffset - 24, 24);
            byte[] magic = new byte[16];
            footer.position(8);
            footer.get(magic);
            long size = footer.getLong(0);
            if (Arrays.equals(magic, MAGIC) && size >= 24 && size + 8 <= cdOffset) {
                long start = cdOffset - size - 8;
                if (read(raf, start, 8).getLong(0) != size) {
                    throw new IOException("signing block sizes differ");
                }
                layout.blockStart = start;
            }
        }
        return layout;
    }

    private static ByteBuffer read(RandomAccessFile raf, long offset, int size) throws IOException {
        byte[] bytes = new byte[size];
        raf.seek(offset);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Where the signing block, central directory and EOCD start. */
    private static final class Layout {
        long blockStart;
        long cdOffset;
        long eocdOffset;

        Map<Integer, byte[]> pairs(RandomAccessFile raf) throws IOException {
            Map<Integer, byte[]> pairs = new LinkedHashMap<>();
            if (blockStart == cdOffset) {
                return pairs;
            }
            // Pairs lie between the leading size and the trailing size + magic.
            ByteBuffer buf = read(raf, blockStart + 8, (int) (cdOffset - blockStart - 32));
            while (buf.remaining() >= 12) {
                long pairLength = buf.getLong();
                if (pairLength < 4 || pairLength > buf.remaining()) {
                    throw new IOException("bad signing block pair length " + pairLength);
                }
                int id = buf.getInt();
                byte[] value = new byte[(int) pairLength - 4];
                buf.get(value);
                pairs.put(id, value);
            }
            return pairs;
        }
    }
}
