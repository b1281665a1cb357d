package com.mivaria.operate.support.track;

import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ChainedJSON;

/**
 * Tracks a named event: each attribute put on it is reported with the event.
 */
public class Tracker {
    public final String event;

    private Tracker(String event) {
        this.event = event;
    }

    public static Tracker opt(String event) {
        return new Tracker(event);
    }

    /** Reports the event with this attribute. */
    public Tracker put(String key, String value) {
        EventReport.report(event, new ChainedJSON().put(key, value).toString());
        return this;
    }
}
