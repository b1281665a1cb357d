/*
 * Lists the calls the presenter and helpers make on the login popup: building the tab, one-key,
 * SMS, password, test and bottom layouts, tab changes, the SMS dialog, the code countdown and the
 * login itself.
 */
package com.mivaria.operate.account.dialog;

import android.widget.EditText;
import android.widget.TextView;

/** What the presenter and the helpers ask of the login popup. */
interface LoginDialogView {
    void setupTabs();

    void reloadTabs();

    void setupAppLayout();

    void showTabs(boolean animation);

    void setupOneKeyLayout();

    void setupSmsLayout();

    void setupPasswordLayout();

    void setupTestLayout();

    void setupBottomLayout(String type, String agreement, String button, String tabText, String help);

    void onTabChanged(String selectedTabName);

    void showSmsDialog(String phone, String body, String message);

    void startCountdown(TextView code, EditText phone, int countdownTime, String type);

    void doLogin(EditText phone, TextView code);
}
