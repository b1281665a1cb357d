/*
 * Logs every role-info send result, with its success flag, code and message, under the OPERATE
 * tag.
 */
package com.mivaria.operate.api;

import android.util.Log;

class RoleInfoListener implements TheeListener {

    @Override
    public void onResult(boolean isSuccess, int code, String msg) {
        Log.i("OPERATE", String.format("sendRoleInfo: %s, %s, %s", isSuccess, code, msg));
    }
}
