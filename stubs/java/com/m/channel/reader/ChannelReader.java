/*
 * Stands in for the outside library com.m.channel (not available from a registry). It does the real
 * work: reading id-value pairs of an APK Signing Block, writing one, or serialising a value.
 */
package com.m.channel.reader;

import com.mivaria.operate.impl.support.writer.BlockWriter;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the values of the given ids from an APK's signing block, once, when built. An unreadable
 * APK or a missing block reads as no pairs.
 */
public class ChannelReader {
    private static final String CHANNEL_KEY = "channel";

    private final int[] ids;
    private final Map<Integer, byte[]> values = new HashMap<>();

    public ChannelReader(File apk, int... ids) {
        this.ids = ids;
        try {
            Map<Integer, byte[]> pairs = BlockWriter.readPairs(apk);
            for (int id : ids) {
                if (pairs.containsKey(id)) {
                    values.put(id, pairs.get(id));
                }
            }
        } catch (Exception e) {
            // No readable signing block: every id reads as absent.
        }
    }

    /** The raw value of a listed id, or null when the block has no such pair. */
    public byte[] readBlock(int id) {
        return values.get(id);
    }

    /**
     * Parses the first listed id's value as JSON: its "channel" field becomes the channel, the
     * other fields the extras. Never null; both parts are null when the value is missing or not JSON.
     */
    public ChannelInfo read() {
        byte[] value = ids.length > 0 ? values.get(ids[0]) : null;
        if (value == null) {
            return new ChannelInfo(null, null);
        }
        try {
            JSONObject json = new JSONObject(new String(value, StandardCharsets.UTF_8));
            String channel = json.has(CHANNEL_KEY) ? json.getString(CHANNEL_KEY) : null;
            JSONObject extras = new JSONObject();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!CHANNEL_KEY.equals(key)) {
                    extras.put(key, json.get(key));
                }
            }
            return new ChannelInfo(channel, extras);
        } catch (Exception e) {
            return new ChannelInfo(null, null);
        }
    }
}
