/*
 * Stand-in for the China Mobile auth SDK: told when the player taps the auth page's login button
 * and when the login it started has its answer.
 */
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenLoginClickListener {
    void onLoginClickStart(Context context, JSONObject json);

    void onLoginClickComplete(Context context, JSONObject json);
}
