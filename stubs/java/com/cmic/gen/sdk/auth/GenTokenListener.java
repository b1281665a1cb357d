/*
 * Stand-in for the China Mobile auth SDK (a carrier sign-in service that can't be had here): the
 * listener of its pre-login and login, told the answer's code and JSON
 * ({"resultCode":"103000","desc":..,..}; any other resultCode is an error).
 */
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int code, JSONObject json);
}
