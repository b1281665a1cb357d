/*
 * Sends the impl's events through the host's EventReport as a JSON parameter string. The three
 * no-argument reports read the static EventAttribute values at the moment of the call, so a dialog
 * must set them first. Any attribute still set from an earlier event is sent again until it is
 * overwritten.
 */
package com.mivaria.operate.impl.report;

import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ChainedJSON;

/**
 * Reports the impl's events through the host's event report, with the attributes that are set.
 */
public class ImplEventReport {

    public static void reportClick() {
        report(ImplEventId.CLICK);
    }

    public static void reportShow() {
        report(ImplEventId.SHOW);
    }

    public static void reportDownloadComplete() {
        report(ImplEventId.DOWNLOAD_COMPLETE);
    }

    /** A recall offer's event (e.g. "hengfu_exposure"): its type, unclaimed count and clicked text. */
    public static void report(int type, int notGetNum, String text, String event, boolean withReferrer) {
        ChainedJSON params = new ChainedJSON()
                .put("type", type)
                .put("not_get_num", notGetNum)
                .put("text", text);
        // The referrer is added only when the caller asks for it and some dialog has set it.
        if (withReferrer && ImplEventId.EventAttribute.referrer != null) {
            params.put("referrer", ImplEventId.EventAttribute.referrer);
        }
        EventReport.report(event, params.toString());
    }

    private static void report(String event) {
        ChainedJSON params = new ChainedJSON();
        putIfSet(params, "exit_pop_jump", ImplEventId.EventAttribute.exitPopJump);
        putIfSet(params, "exit_pop_jump_extra", ImplEventId.EventAttribute.exitPopJumpExtra);
        putIfSet(params, "click_text", ImplEventId.EventAttribute.clickText);
        putIfSet(params, "referrer", ImplEventId.EventAttribute.referrer);
        EventReport.report(event, params.toString());
    }

    /**
     * Null attributes are left out, so unset values never appear as keys.
     */
    private static void putIfSet(ChainedJSON params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
