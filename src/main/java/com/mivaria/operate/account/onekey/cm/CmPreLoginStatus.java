/*
 * Parses the carrier's pre-login answer into the PreLoginStatus the one-key login reads, keeping
 * the failing defaults when the JSON is null.
 */
package com.mivaria.operate.account.onekey.cm;

import com.mivaria.operate.account.onekey.api.PreLoginStatus;

import org.json.JSONObject;

/**
 * China Mobile's pre-login answer: {"resultCode":"103000","desc":..,"securityphone":"138****0000"}.
 * The code is the one-key login's: 0 for the carrier's success (103000), else the carrier's code.
 */
public class CmPreLoginStatus implements PreLoginStatus {
    /**
     * The defaults describe a failed pre-login with no number, which the provider uses as its
     * empty status.
     */
    public int code = -1;
    public String message = "";
    private String number = "";

    public static CmPreLoginStatus fromJson(JSONObject json) {
        CmPreLoginStatus status = new CmPreLoginStatus();
        if (json != null) {
            int code = CmLoginResult.parseCode(json);
            // parseCode gives -1 for a missing or non-numeric resultCode, so such an answer fails
            // isSuccess; "103000" becomes 0 and succeeds.
            status.code = code == CmLoginResult.CODE_OK ? 0 : code;
            status.message = json.optString("desc");
            status.number = json.optString("securityphone");
        }
        return status;
    }

    @Override
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String getMaskedPhone() {
        return number;
    }

    @Override
    public String toString() {
        return "CmPreLoginStatus{code=" + code + ", message=" + message + ", number=" + number + "}";
    }
}
