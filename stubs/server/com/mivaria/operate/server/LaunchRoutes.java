/*
 * Stand-in for the backend's launch endpoints (the operator's server, which can't be had here):
 * launch ads (startupAd), the targeted popup (ad-customPopup), the user's coupons (coupon), the
 * quit popup (game-exitPopup) and the plain placeholder images they point at (launch/img/NAME,
 * one solid colour each, PNG or GIF, made on request). Data: stubs/server/launch.json.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class LaunchRoutes implements StandInBackend.Routes {
    private static final String IMAGES = "launch/img/";
    /** The data file, stubs/server/launch.json, as the last backend read it; tests may change it. */
    public static JSONObject data;

    public LaunchRoutes() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/launch.json")), StandardCharsets.UTF_8));
    }

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        switch (endpoint) {
            case "startupAd":
                StandInBackend.answer(exchange, 200, new JSONObject().put("code", 0).put("message", "ok")
                        .put("result", ads(backend, "startup_ads", form)));
                return true;
            case "ad-customPopup":
                if (!loggedIn(form, exchange)) {
                    return true;
                }
                StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject().put("list", ads(backend, "custom_popup_ads", form))));
                return true;
            case "coupon":
                if (!loggedIn(form, exchange)) {
                    return true;
                }
                StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject(data.getJSONObject("coupon").toString())));
                return true;
            case "game-exitPopup": {
                JSONObject popup = data.optJSONObject("exit_popup");
                if (popup == null) {
                    StandInBackend.answer(exchange, 200, new JSONObject().put("code", 0).put("message", "no popup"));
                    return true;
                }
                JSONObject copy = new JSONObject(popup.toString());
                copy.put("image", absolute(backend, copy.optString("image")));
                StandInBackend.answer(exchange, 200, StandInBackend.ok(copy));
                return true;
            }
            default:
                if (endpoint.startsWith(IMAGES)) {
                    image(endpoint.substring(IMAGES.length()), exchange);
                    return true;
                }
                return false;
        }
    }

    /** A request without a user token is refused. */
    private static boolean loggedIn(Map<String, String> form, HttpExchange exchange) throws IOException, JSONException {
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            StandInBackend.answer(exchange, 401, new JSONObject().put("code", 401).put("message", "not logged in"));
            return false;
        }
        return true;
    }

    /** The ads of the list that are not among the comma-separated ids "displayed", with full image URLs. */
    private JSONArray ads(StandInBackend backend, String list, Map<String, String> form) throws JSONException {
        Set<String> displayed = new HashSet<>(Arrays.asList(form.getOrDefault("displayed", "").split(",")));
        JSONArray all = data.getJSONArray(list);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject ad = new JSONObject(all.getJSONObject(i).toString());
            if (!displayed.contains(ad.optString("id"))) {
                out.put(ad.put("image", absolute(backend, ad.optString("image"))));
            }
        }
        return out;
    }

    private static String absolute(StandInBackend backend, String path) {
        return path.isEmpty() || path.startsWith("http") ? path : backend.baseUrl() + path;
    }

    /** A solid placeholder picture of the size and colour the data file gives the name. */
    private void image(String name, HttpExchange exchange) throws IOException, JSONException {
        JSONObject spec = data.getJSONObject("images").optJSONObject(name);
        if (spec == null) {
            StandInBackend.answer(exchange, 404, new JSONObject().put("code", 404).put("message", "no such image"));
            return;
        }
        int rgb = Integer.parseInt(spec.getString("color").substring(1), 16);
        byte[] bytes = name.endsWith(".gif") ? gif(rgb) : png(spec.getInt("width"), spec.getInt("height"), rgb);
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".gif") ? "image/gif" : "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A one-pixel GIF of the colour (pages stretch it). */
    static byte[] gif(int rgb) {
        byte r = (byte) (rgb >> 16), g = (byte) (rgb >> 8), b = (byte) rgb;
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, r, g, b, 0, 0, 0,
                0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0, 0x3B};
    }

    /** An RGB PNG of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        writeInt(out, body.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
