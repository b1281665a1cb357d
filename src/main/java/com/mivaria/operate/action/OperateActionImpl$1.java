package com.mivaria.operate.action;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * An "app"/"box" action waiting for the client code: what launchIntent then needs
 * (read by OperateActionImpl$1$1).
 */
class OperateActionImpl$1 {
    public final Activity val$ac;
    public final Intent val$intent;
    public final JSONObject val$args;
    public final String val$actionType;

    public OperateActionImpl$1(Activity ac, Intent intent, JSONObject args, String actionType) {
        this.val$ac = ac;
        this.val$intent = intent;
        this.val$args = args;
        this.val$actionType = actionType;
    }
}
