/*
 * Keeps the login-dialog analytics attributes in EventId.EventAttribute in step with which login
 * tab is shown, current or clicked. Tab keys are the fixed strings "onekey", "phone" and
 * "password", each mapped to its localized event label through Res. Any other key leaves the
 * attribute as it was. The setters only write shared static state. reportTabClick is the one
 * method that also sends an event, and it sets clickName before calling EventReport.
 */
package com.mivaria.operate.account.dialog;

import android.text.TextUtils;

import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.Res;

import java.util.ArrayList;

class TabClickReportHelper {

    public TabClickReportHelper() {}

    /**
     * Writes the app-login label into the same show-type attribute the tab methods write,
     * replacing whatever was there.
     */
    public static void setAppLoginShowType() {
        EventId.EventAttribute.loginDialogShowType = Res.getString(Res.string("thee_ope_event_id_login_dialog_app_login"));
    }

    /**
     * Records which tab the dialog opened on. A selectedTab that is empty or not in tabStrings is
     * ignored, and the fallback order is onekey, then phone, then password. For example,
     * tabStrings [phone, password] with selectedTab "test" records the phone label. If none of the
     * three keys is listed, the previous value stays.
     */
    public static void setShowLoginType(String selectedTab, ArrayList<String> tabStrings) {
        if (TextUtils.isEmpty(selectedTab) || !tabStrings.contains(selectedTab)) {
            if (tabStrings.contains("onekey")) {
                EventId.EventAttribute.loginDialogShowType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
            } else if (tabStrings.contains("phone")) {
                EventId.EventAttribute.loginDialogShowType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
            } else if (tabStrings.contains("password")) {
                EventId.EventAttribute.loginDialogShowType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
            }
            return;
        }
        // Reached only with a non-empty tab that is listed. Keys outside the three cases, such as
        // "test", change nothing.
        switch (selectedTab) {
            case "phone":
                EventId.EventAttribute.loginDialogShowType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                return;
            case "onekey":
                EventId.EventAttribute.loginDialogShowType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                return;
            case "password":
                EventId.EventAttribute.loginDialogShowType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                return;
        }
    }

    /**
     * Sets the current login type in priority order. A non-empty mPreTabString wins outright.
     * Otherwise selectedTab is used if it is listed. Otherwise the same onekey, phone, password
     * fallback as setShowLoginType applies. Example: mPreTabString empty and selectedTab
     * "password" listed gives the password label.
     */
    public static void setCurrentLoginType(String selectedTab, ArrayList<String> tabStrings, String mPreTabString) {
        if (TextUtils.isEmpty(mPreTabString)) {
            if (!TextUtils.isEmpty(selectedTab) && tabStrings.contains(selectedTab)) {
                switch (selectedTab) {
                    case "phone":
                        EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                        return;
                    case "onekey":
                        EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                        return;
                    case "password":
                        EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                        return;
                }
                // A listed tab outside the three known keys ends here without trying the fallback,
                // so the old value is kept.
                return;
            }
            if (tabStrings.contains("onekey")) {
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
            } else if (tabStrings.contains("phone")) {
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
            } else if (tabStrings.contains("password")) {
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
            }
            return;
        }
        // mPreTabString is not checked against tabStrings, so an unlisted previous tab is still
        // recorded.
        switch (mPreTabString) {
            case "phone":
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                return;
            case "onekey":
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                return;
            case "password":
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                return;
        }
    }

    /**
     * Reports one tab click. clickName is the tab's label with "tab" appended, and it is set
     * before the report call. loginDialogCurrentType changes only after that call returns.
     * selectedTab must be non-null, since a switch on a null String throws NullPointerException.
     * Unknown keys report nothing.
     */
    public static void reportTabClick(String selectedTab) {
        switch (selectedTab) {
            case "phone":
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login")) + "tab";
                EventReport.reportLoginDialogClick();
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_phone_login"));
                return;
            case "onekey":
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login")) + "tab";
                EventReport.reportLoginDialogClick();
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_one_key_login"));
                return;
            case "password":
                EventId.EventAttribute.clickName = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw")) + "tab";
                EventReport.reportLoginDialogClick();
                EventId.EventAttribute.loginDialogCurrentType = Res.getString(Res.string("thee_ope_event_id_login_dialog_psw"));
                return;
        }
    }


}
