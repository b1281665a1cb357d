/*
 * Stands in for the outside library com.m.channel (not available from a registry). It does the real
 * work: reading id-value pairs of an APK Signing Block, writing one, or serialising a value.
 */
package com.m.channel.writer;

import java.io.File;

/**
 * Writes a value into an APK's signing block; the SDK's own writer does the work.
 */
public class BlockWriter {
    public static void write(File apk, String value) {
        com.mivaria.operate.impl.support.writer.BlockWriter.write(apk, value);
    }
}
