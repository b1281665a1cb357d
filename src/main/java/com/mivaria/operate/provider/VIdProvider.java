package com.mivaria.operate.provider;

import android.text.TextUtils;

import com.mivaria.operate.support.persist.SdkPreference;
import com.mivaria.operate.support.security.Sign;

/**
 * A stable virtual device id made once from the device's ids and kept in the SDK's preferences.
 */
public class VIdProvider {
    public static final String VID_PREF_KEY = "KEY_VID";

    public String vid;

    public void init() {
        vid = SdkPreference.get(VID_PREF_KEY, "");
    }

    public boolean hasVid() {
        return !TextUtils.isEmpty(vid);
    }

    /** Makes the id from the given ids unless one is already kept. */
    public void generate(String oaid, String androidId, String udid) {
        if (hasVid()) {
            return;
        }
        vid = Sign.md5((oaid == null ? "" : oaid) + "|" + androidId + "|" + udid);
        SdkPreference.set(VID_PREF_KEY, vid);
    }
}
