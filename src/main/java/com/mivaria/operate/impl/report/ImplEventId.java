package com.mivaria.operate.impl.report;

/**
 * The impl's analytics events, and (in {@link EventAttribute}) the values its dialogs set right
 * before an event is reported.
 */
public class ImplEventId {
    public static final String CLICK = "impl_click";
    public static final String SHOW = "impl_show";
    public static final String DOWNLOAD_COMPLETE = "impl_download_complete";

    public static class EventAttribute {
        /** Kind of jump a protocol action made: inner page or the vending app. */
        public static String exitPopJump;
        public static String exitPopJumpExtra;
        /** Text of the clicked button. */
        public static String clickText;
        /** What led to the vending app download. */
        public static String referrer;
    }
}
