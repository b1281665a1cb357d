package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/**
 * The phone tab: its texts, the line above the form ("description"), the phone's area badge
 * ("phone_location", none when empty), the get-code label and the two hints.
 */
class SMSLoginEntity extends LoginTypeEntity {
    private final String description;
    private final String phoneLocation;
    private final String codeText;
    private final String phoneHint;
    private final String codeHint;

    SMSLoginEntity(JSONObject json) {
        super(json);
        description = json.optString("description");
        phoneLocation = json.optString("phone_location");
        codeText = json.optString("code_text");
        phoneHint = json.optString("phone_hint");
        codeHint = json.optString("code_hint");
    }

    public String getDescription() {
        return description;
    }

    public String getPhoneLocation() {
        return phoneLocation;
    }

    public String getCodeText() {
        return codeText;
    }

    public String getPhoneHint() {
        return phoneHint;
    }

    public String getCodeHint() {
        return codeHint;
    }
}
