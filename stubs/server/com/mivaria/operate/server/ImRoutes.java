/*
 * Stand-in for the backend's chat endpoints (part of StandInBackend): the chat token of a user,
 * which the chat service stand-in (StandInChat) checks when the SDK's chat client signs in.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class ImRoutes implements StandInBackend.Routes {

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        if (!"im-token".equals(endpoint)) {
            return false;
        }
        // Before a login (no uid) the client gets a guest answer with no chat user: it stays offline.
        String uid = form.getOrDefault("uid", "");
        if (!uid.isEmpty() && form.getOrDefault("token", "").isEmpty()) {
            StandInBackend.answer(exchange, 200, new JSONObject().put("code", 1).put("message", "not logged in"));
            return true;
        }
        String userId = uid.isEmpty() ? "" : "im_" + uid;
        String secret = backend.data.getJSONObject("config").getJSONObject("im").getString("client_secret");
        StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject()
                .put("user_id", userId).put("token", StandInChat.tokenFor(secret, userId))));
        return true;
    }
}
