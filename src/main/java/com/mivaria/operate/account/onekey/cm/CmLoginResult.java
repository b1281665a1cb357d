package com.mivaria.operate.account.onekey.cm;

import org.json.JSONObject;

/** China Mobile's login answer: {"resultCode":"103000","desc":..,"token":..}. */
public class CmLoginResult {
    /** The carrier's success code. */
    static final int CODE_OK = 103000;

    public int code = -1;
    public String message = "";
    public String token = "";

    public static CmLoginResult fromJson(JSONObject json) {
        CmLoginResult result = new CmLoginResult();
        if (json != null) {
            result.code = parseCode(json);
            result.message = json.optString("desc");
            result.token = json.optString("token");
        }
        return result;
    }

    /** The answer's resultCode, a number in a string; -1 when there is none. */
    static int parseCode(JSONObject json) {
        try {
            return Integer.parseInt(json.optString("resultCode"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isSuccess() {
        return code == CODE_OK && !token.isEmpty();
    }
}
