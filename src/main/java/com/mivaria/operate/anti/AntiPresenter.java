package com.mivaria.operate.anti;

import org.json.JSONObject;

/**
 * The player's real-name state as the login answer gives it.
 */
public class AntiPresenter {
    private final boolean realName;
    private final int idCardStatus;
    private final int verifyStatus;

    /** Reads "is_real_name", "id_card_status" and "verify_status"; missing ones count as unknown. */
    public AntiPresenter(JSONObject anti) {
        realName = anti.optBoolean("is_real_name", false);
        idCardStatus = anti.optInt("id_card_status", -1);
        verifyStatus = anti.optInt("verify_status", -1);
    }

    public boolean isRealName() {
        return realName;
    }

    public int getIdCardStatus() {
        return idCardStatus;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }
}
