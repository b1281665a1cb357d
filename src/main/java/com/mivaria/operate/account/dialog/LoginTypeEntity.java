package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * One way in of the login popup as the login config gives it: its key ("type": onekey, phone,
 * password, or the app login's type), the tab's label ("title") and the bottom bar's texts
 * (agreement, commit button, app-login link, help).
 */
class LoginTypeEntity {
    String title;
    String type;
    String agreementText;
    String buttonText;
    String tabText;
    String helpText;

    LoginTypeEntity() {
    }

    LoginTypeEntity(JSONObject json) {
        title = json.optString("title");
        type = json.optString("type");
        agreementText = json.optString("agreement");
        buttonText = json.optString("button");
        tabText = json.optString("tab");
        helpText = json.optString("help");
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getAgreementText() {
        return agreementText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getTabText() {
        return tabText;
    }

    public String getHelpText() {
        return helpText;
    }
}
