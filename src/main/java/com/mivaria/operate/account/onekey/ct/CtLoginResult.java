/*
 * Parses China Telecom's login answer into a result. Success needs both code 0 and a non-empty
 * auth code. Text that is not JSON never throws: the result keeps code -1 and carries the raw text
 * as its message.
 */
package com.mivaria.operate.account.onekey.ct;

import org.json.JSONObject;

/** China Telecom's auth page answer: {"result":0,"msg":..,"data":{"accessCode","authCode"}}. */
public class CtLoginResult {
    /**
     * Stays -1 until an answer with a "result" key is parsed, so a missing key never reads as
     * success.
     */
    private int code = -1;
    private String message = "";
    public String accessCode = "";
    public String authCode = "";

    public static CtLoginResult parse(String data) {
        CtLoginResult result = new CtLoginResult();
        try {
            JSONObject json = new JSONObject(data);
            result.code = json.optInt("result", -1);
            result.message = json.optString("msg");
            JSONObject body = json.optJSONObject("data");
            if (body != null) {
                result.accessCode = body.optString("accessCode");
                result.authCode = body.optString("authCode");
            }
        } catch (Exception e) {
            // For text that is not JSON, the message keeps the raw answer for logging, and both
            // codes stay "".
            result.message = String.valueOf(data);
        }
        return result;
    }

    public boolean isSuccess() {
        // Code 0 alone is not enough: {"result":0} with no "data" leaves authCode "" and fails.
        return code == 0 && !authCode.isEmpty();
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
