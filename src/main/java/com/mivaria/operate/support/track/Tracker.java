package com.mivaria.operate.support.track;

import com.mivaria.operate.support.AlLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attributes kept for an event that is reported later: code that knows a detail of the event
 * (where a download came from, say) puts it here under the event's name, and the code that
 * reports the event reads them with {@link #attributes()}.
 */
public class Tracker {
    private static final Map<String, Tracker> EVENTS = new ConcurrentHashMap<>();

    public final String event;
    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    private Tracker(String event) {
        this.event = event;
    }

    /** The tracker of the named event, made on first use. */
    public static Tracker opt(String event) {
        return EVENTS.computeIfAbsent(event, Tracker::new);
    }

    /** Sets an attribute of this event, replacing an earlier value; a null value removes it. */
    public Tracker put(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
        AlLog.v("[TRACK] %s: %s=%s", event, key, value);
        return this;
    }

    /** A copy of the attributes set so far. */
    public Map<String, String> attributes() {
        return new HashMap<>(attributes);
    }
}
