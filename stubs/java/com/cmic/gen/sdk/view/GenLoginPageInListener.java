/*
 * Stand-in for the China Mobile auth SDK: told when its auth page has come in (code "200087").
 */
package com.cmic.gen.sdk.view;

import org.json.JSONObject;

public interface GenLoginPageInListener {
    void onLoginPageInComplete(String code, JSONObject json);
}
