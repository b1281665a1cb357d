package com.mivaria.operate.account.onekey.report;

import com.mivaria.operate.report.EventReport;

/** A one-key login event (e.g. a carrier's successful pre-login), reported under its id. */
public class Event {
    private final String id;

    public Event(String id) {
        this.id = id;
    }

    public void report() {
        EventReport.reportEvent(id);
    }
}
