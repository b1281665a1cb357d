package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.persist.SdkPreference;

import java.util.UUID;

/**
 * A random id made once for this install and kept in the SDK's preferences.
 */
public class LocalUdidProvider {
    public static final String UDID_PREF_KEY = "KEY_LOCAL_UDID";

    public String getUdid() {
        String udid = SdkPreference.get(UDID_PREF_KEY, "");
        if (TextUtils.isEmpty(udid)) {
            udid = UUID.randomUUID().toString().replace("-", "");
            SdkPreference.set(UDID_PREF_KEY, udid);
        }
        return udid;
    }
}
