package com.mivaria.operate.dll;

import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedJSON;

/**
 * Tracks one call into the impl module: its attributes, then on finish its outcome and time,
 * reported as the event "dll_track".
 */
public class DLLTrack {
    public static final String EVENT = "dll_track";

    private final ChainedJSON params = new ChainedJSON();
    private final long startTime = System.currentTimeMillis();

    private DLLTrack(String trackId) {
        params.put("track_id", trackId);
    }

    public static DLLTrack create(String trackId) {
        return new DLLTrack(trackId);
    }

    public DLLTrack put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public void finish(AlResult result) {
        params.put("code", result.code())
                .put("message", result.message())
                .put("cost", System.currentTimeMillis() - startTime);
        EventReport.report(EVENT, params.toString());
    }
}
