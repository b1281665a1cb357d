/*
 * Parses China Telecom's pre-login answer into the PreLoginStatus that the login flow reads.
 * CtPreLoginStatusProvider parses "{}" to get an empty, failed status before a pre-login and after
 * a reset. Text that is not JSON never throws: the code stays -1 and the message holds the raw
 * text.
 */
package com.mivaria.operate.account.onekey.ct;

import com.mivaria.operate.account.onekey.api.PreLoginStatus;

import org.json.JSONObject;

/** China Telecom's pre-login answer: {"result":0,"msg":..,"data":{"number","accessCode"}}. */
public class CtPreLoginStatus implements PreLoginStatus {
    /**
     * Stays -1 until an answer with a "result" key is parsed, as with the provider's "{}" status.
     */
    public int code = -1;
    private String message = "";
    private String number = "";
    private String accessCode = "";

    public static CtPreLoginStatus parse(String data) {
        CtPreLoginStatus status = new CtPreLoginStatus();
        try {
            JSONObject json = new JSONObject(data);
            status.code = json.optInt("result", -1);
            status.message = json.optString("msg");
            JSONObject body = json.optJSONObject("data");
            if (body != null) {
                status.number = body.optString("number");
                status.accessCode = body.optString("accessCode");
            }
        } catch (Exception e) {
            status.message = String.valueOf(data);
        }
        return status;
    }

    @Override
    public boolean isSuccess() {
        // Success also needs the access code that the login will use, not only code 0.
        return code == 0 && !accessCode.isEmpty();
    }

    @Override
    public String getMaskedPhone() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Leaves out accessCode, so logs show only the outcome and the masked number.
        return "CtPreLoginStatus{code=" + code + ", message=" + message + ", number=" + number + "}";
    }
}
