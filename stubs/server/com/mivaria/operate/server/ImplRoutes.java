/*
 * Stand-in for the backend's popup queue of the impl module (the operator's server, which can't
 * be had here): "ad-layerPopup" answers the logged-in user's popups from stubs/server/impl.json.
 * The multi-app notice is listed only when the SDK says the account was switched on the same uid
 * (fixed_type=dual_open); a recall offer's time is counted from now.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class ImplRoutes implements StandInBackend.Routes {
    /** The data file as the last backend read it; tests may change it. */
    public static JSONObject data;

    public ImplRoutes() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/impl.json")), StandardCharsets.UTF_8));
    }

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        if (!"ad-layerPopup".equals(endpoint)) {
            return false;
        }
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            StandInBackend.answer(exchange, 401, new JSONObject().put("code", 401).put("message", "not logged in"));
            return true;
        }
        boolean dualOpen = "dual_open".equals(form.get("fixed_type"));
        long now = System.currentTimeMillis() / 1000;
        JSONArray all = data.getJSONArray("layer_popups");
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject popup = new JSONObject(all.getJSONObject(i).toString());
            if (popup.optBoolean("dual_open_only") && !dualOpen) {
                continue;
            }
            JSONObject recall = (JSONObject) popup.remove("recall");
            if (recall != null) {
                long left = recall.getLong("seconds_left");
                recall.remove("seconds_left");
                popup.put("data", recall.put("curTime", now).put("endTime", now + left));
            }
            popup.remove("dual_open_only");
            list.put(popup);
        }
        StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("list", list)));
        return true;
    }
}
