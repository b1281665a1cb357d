package com.mivaria.operate.account.dialog;

import org.json.JSONObject;

/** The one-key tab: its texts and the line under the masked number ("description"). */
class OneKeyLoginEntity extends LoginTypeEntity {
    private final String description;

    OneKeyLoginEntity(JSONObject json) {
        super(json);
        description = json.optString("description");
    }

    public String getDescription() {
        return description;
    }
}
