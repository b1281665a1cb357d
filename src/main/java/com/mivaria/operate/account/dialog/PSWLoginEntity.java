package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/** The password tab: its texts and the hints of the account and password fields. */
class PSWLoginEntity extends LoginTypeEntity {
    private final String phoneHint;
    private final String codeHint;

    PSWLoginEntity(JSONObject json) {
        super(json);
        phoneHint = json.optString("phone_hint");
        codeHint = json.optString("code_hint");
    }

    public String getPhoneHint() {
        return phoneHint;
    }

    public String getCodeHint() {
        return codeHint;
    }
}
