/*
 * Stands in for the outside library com.m.channel (not available from a registry). It does the real
 * work: reading id-value pairs of an APK Signing Block, writing one, or serialising a value.
 */
package com.m.channel.reader;

import org.json.JSONObject;

/**
 * The channel read from a signing block pair, and the other fields of its JSON as extras.
 */
public class ChannelInfo {
    private final String channel;
    private final JSONObject extras;

    public ChannelInfo(String channel, JSONObject extras) {
        this.channel = channel;
        this.extras = extras;
    }

    /** The JSON "channel" field; null when the pair or the field is missing. */
    public String getChannel() {
        return channel;
    }

    /** The JSON fields other than "channel"; null when the pair is missing or not JSON. */
    public JSONObject getExtras() {
        return extras;
    }
}
