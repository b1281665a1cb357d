/*
 * Stand-in for the backend's endpoints of the web container (the operator's server, which can't
 * be had here): "upload" keeps a page's file and answers where it lies, "files/NAME" serves it
 * back, and "cloud-config" gives the cloud settings from stubs/server/component.json.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

public class ComponentRoutes implements StandInBackend.Routes {

    private final JSONObject data;
    private Path uploads;

    public ComponentRoutes() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/component.json")), StandardCharsets.UTF_8));
    }

    @Override
    public boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        if ("upload".equals(endpoint)) {
            upload(backend, form, exchange);
            return true;
        }
        if (endpoint.startsWith("files/")) {
            Path file = uploads == null ? null : uploads.resolve(endpoint.substring("files/".length())).normalize();
            if (file == null || !file.startsWith(uploads) || !Files.isRegularFile(file)) {
                StandInBackend.answer(exchange, 404, new JSONObject().put("code", 404).put("message", "no such file"));
                return true;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return true;
        }
        if ("cloud-config".equals(endpoint)) {
            StandInBackend.answer(exchange, 200, StandInBackend.ok(data.getJSONObject("cloud_config")));
            return true;
        }
        return false;
    }

    private void upload(StandInBackend backend, Map<String, String> form, HttpExchange exchange)
            throws IOException, JSONException {
        if (form.getOrDefault("client_id", "").isEmpty()) {
            StandInBackend.answer(exchange, 200, new JSONObject().put("code", 401).put("message", "no client id"));
            return;
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(form.getOrDefault("file", ""));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            StandInBackend.answer(exchange, 200, new JSONObject().put("code", 400).put("message", "no file"));
            return;
        }
        String md5 = md5(bytes);
        String ext = form.getOrDefault("ext", "").replaceAll("[^A-Za-z0-9]", "");
        String name = md5 + (ext.isEmpty() ? "" : "." + ext);
        synchronized (this) {
            if (uploads == null) {
                uploads = Files.createTempDirectory("stand-in-uploads");
            }
        }
        Files.write(uploads.resolve(name), bytes);
        StandInBackend.answer(exchange, 200, StandInBackend.ok(new JSONObject()
                .put("url", backend.baseUrl() + "files/" + name)
                .put("size", bytes.length)
                .put("md5", md5)));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
