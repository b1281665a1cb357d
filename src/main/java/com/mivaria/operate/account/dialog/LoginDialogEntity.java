package com.mivaria.operate.account.dialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What the login popup shows, from the login config: {"types":[{"type":"onekey"|"phone"|
 * "password", ...}], "app":{...}, "protocol": agreement text, "check":{...}}, with the masked
 * number of the one-key login. A one-key tab is listed only when a number is known.
 */
class LoginDialogEntity {
    private final ArrayList<Object> loginTypes = new ArrayList<>();
    private final APPLoginEntity appLogin;
    private final String protocol;
    private final CheckEntity checkEntity;
    private final String phone;

    LoginDialogEntity(JSONObject config, String phone) {
        this.phone = phone == null ? "" : phone;
        JSONArray types = config.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject type = types.optJSONObject(i);
            if (type == null) {
                continue;
            }
            switch (type.optString("type")) {
                case "onekey":
                    if (!this.phone.isEmpty()) {
                        loginTypes.add(new OneKeyLoginEntity(type));
                    }
                    break;
                case "phone":
                    loginTypes.add(new SMSLoginEntity(type));
                    break;
                case "password":
                    loginTypes.add(new PSWLoginEntity(type));
                    break;
            }
        }
        appLogin = new APPLoginEntity(config.optJSONObject("app"));
        protocol = config.optString("protocol");
        checkEntity = new CheckEntity(config.optJSONObject("check"));
    }

    /** The tabs, each a LoginTypeEntity, in the config's order. */
    public ArrayList<Object> getLoginTypes() {
        return loginTypes;
    }

    public APPLoginEntity getAppLogin() {
        return appLogin;
    }

    /** The agreement text that the consent dialog shows. */
    public String getProtocol() {
        return protocol;
    }

    public CheckEntity getCheckEntity() {
        return checkEntity;
    }

    /** The masked number of the one-key login, "" when none. */
    public String getPhone() {
        return phone;
    }
}
