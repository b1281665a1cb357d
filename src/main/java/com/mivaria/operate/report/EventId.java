package com.mivaria.operate.report;

import com.mivaria.operate.support.ChainedJSON;

/**
 * The ids of the SDK's analytics events, and (in {@link EventAttribute}) the values that the
 * dialogs set before each event is reported.
 */
public class EventId {
    public static final String CLICK = "click";
    public static final String SHOW = "show";
    public static final String LOGIN_DIALOG_CLICK = "login_dialog_click";
    public static final String UPDATE_CLICK = "update_click";
    public static final String BALL_CLICK = "ball_click";
    public static final String RED_DOT_FINISHED = "red_dot_finished";
    public static final String COUPON_GET = "coupon_get";
    public static final String NEW_COUPON_SHOW = "new_coupon_show";
    public static final String STARTUP_SHOW = "startup_show";
    public static final String STARTUP_CLICK = "startup_click";
    public static final String EXIT_POP_SHOW = "exit_pop_show";
    public static final String EXIT_POP_CLICK = "exit_pop_click";

    /**
     * Shared values that callers set right before an event; every event sends those that are set.
     * The ones that belong to one click only (clickName, tabName, clickPosition, clickResult,
     * couponPopEventId) are cleared once an event has sent them, the others stay until
     * overwritten.
     */
    public static class EventAttribute {
        /** Label of the clicked control (login dialog button or tab, download/update dialog button). */
        public static String clickName;
        /** Login tab the clicked control is on. */
        public static String tabName;
        /** Login tab that the login dialog opened on. */
        public static String loginDialogShowType;
        /** Login tab shown before the current click. */
        public static String loginDialogCurrentType;
        /** Where a login was started from (e.g. the mine tab). */
        public static String loginEntrance;
        /** Which account list the login account came from. */
        public static String loginAccountSource;
        /** Storage permission that the saved login code is read with. */
        public static String storagePermission;

        /** What opened the vending app download popup. */
        public static String downloadPopSource;
        /** Trace of a vending app launch. */
        public static String vendingAppFrom;
        /** "from" of the web page action, download or install being run. */
        public static String from;

        /** Id of the shown exit popup or launch ad. */
        public static String exitPopId;
        public static String exitPopTitle;
        /** Target that the launch ad leads to. */
        public static String exitPopJumpTo;
        /** Kind of jump: inner page or the vending app. */
        public static String exitPopJump;
        /** Exit popup control clicked: left, right, close button or banner. */
        public static String clickPosition;
        /** What the exit popup click did. */
        public static String clickResult;

        /** Ids of the coupons in the coupon popup, as list text. */
        public static String couponIds;
        /** Sum of the coupon amounts of the coupon popup. */
        public static int couponTotal;
        public static String couponButtonText;
        /** Set when the coupon popup leads out of the SDK. */
        public static String couponPopEventId;

        /** Text of the floating ball's red dot. */
        public static String redDotText;
        /** When the floating ball was last clicked (ms); the user centre's open time. */
        public static long ballClickTime;

        /** The values that are set, under snake_case keys. */
        static ChainedJSON values() {
            ChainedJSON json = new ChainedJSON()
                    .put("click_name", clickName)
                    .put("tab_name", tabName)
                    .put("login_dialog_show_type", loginDialogShowType)
                    .put("login_dialog_current_type", loginDialogCurrentType)
                    .put("login_entrance", loginEntrance)
                    .put("login_account_source", loginAccountSource)
                    .put("storage_permission", storagePermission)
                    .put("download_pop_source", downloadPopSource)
                    .put("vending_app_from", vendingAppFrom)
                    .put("from", from)
                    .put("exit_pop_id", exitPopId)
                    .put("exit_pop_title", exitPopTitle)
                    .put("exit_pop_jump_to", exitPopJumpTo)
                    .put("exit_pop_jump", exitPopJump)
                    .put("click_position", clickPosition)
                    .put("click_result", clickResult)
                    .put("coupon_ids", couponIds)
                    .put("coupon_button_text", couponButtonText)
                    .put("coupon_pop_event_id", couponPopEventId)
                    .put("red_dot_text", redDotText);
            if (couponIds != null) {
                json.put("coupon_total", couponTotal);
            }
            return json;
        }

        /** Forgets the values that belong to one click. */
        static void clearClick() {
            clickName = null;
            tabName = null;
            clickPosition = null;
            clickResult = null;
            couponPopEventId = null;
        }
    }
}
