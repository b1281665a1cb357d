/*
 * Stand-in for the backend's chat endpoints (part of StandInBackend): the chat token of a user,
 * which the chat service stand-in (StandInChat) checks when the SDK's chat client signs in, and
 * the upload of the chat page's files, kept in memory and served back under im-files/.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImRoutes implements StandInBackend.Routes {
    /** Uploaded files by name. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        JSONObject im = backend.data.getJSONObject("config").getJSONObject("im");
        if ("im-upload".equals(endpoint)) {
            if (!im.getString("client_id").equals(form.get("client_id"))
                    || !im.getString("client_secret").equals(form.get("client_secret"))) {
                StandInBackend.answer(exchange, 200, new JSONObject().put("code", 2).put("message", "unknown client"));
                return true;
            }
            String name = backend.randomText(12) + "." + form.getOrDefault("ext", "");
            files.put(name, Base64.getMimeDecoder().decode(form.getOrDefault("file", "")));
            StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("url", backend.baseUrl() + "im-files/" + name)));
            return true;
        }
        if (endpoint.startsWith("im-files/") && files.containsKey(endpoint.substring(9))) {
            byte[] data = files.get(endpoint.substring(9));
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
            return true;
        }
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
        StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject()
                .put("user_id", userId).put("token", StandInChat.tokenFor(im.getString("client_secret"), userId))));
        return true;
    }
}
