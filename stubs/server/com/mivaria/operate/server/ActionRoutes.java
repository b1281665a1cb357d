/*
 * Stand-in for the backend's vending-app download (the operator's server, which can't be had
 * here): "vending-download" tells where the vending app's APK is downloaded from, with the texts
 * of the offer (stubs/server/action.json); "vending-download/vending.apk" serves a small
 * placeholder APK (stubs/server/vending.apk, a manifest only); "vending-download/latest"
 * redirects to it.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class ActionRoutes implements StandInBackend.Routes {
    public static final String APK_PATH = "vending-download/vending.apk";

    private final JSONObject data;

    public ActionRoutes() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/action.json")), StandardCharsets.UTF_8));
    }

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        switch (endpoint) {
            case "vending-download": {
                JSONObject result = new JSONObject(data.getJSONObject("vending_download").toString())
                        .put("download_url", backend.baseUrl() + APK_PATH);
                StandInBackend.answer(exchange, 200, StandInBackend.ok(result));
                return true;
            }
            case "vending-download/latest":
                exchange.getResponseHeaders().set("Location", backend.baseUrl() + APK_PATH);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return true;
            case APK_PATH: {
                byte[] apk = Files.readAllBytes(Paths.get("stubs/server/vending.apk"));
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!head) {
                        out.write(apk);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }
}
