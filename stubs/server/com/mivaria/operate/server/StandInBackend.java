/*
 * Stand-in for the SDK's backend (the operator's server, which can't be had here): a plain HTTP
 * server on 127.0.0.1 from the JDK. Each answer is computed from the request and the data file
 * stubs/server/backend.json. Endpoints live under /v2.0/.
 */
package com.mivaria.operate.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInBackend {
    public static final String PREFIX = "/v2.0/";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    /** The data file, stubs/server/backend.json. */
    public final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    /** key+iv issued per device identifier. */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /** token → expiry millis. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** What each endpoint was last sent (endpoint → form fields). */
    public final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();
    private volatile boolean down;
    /** The endpoints of the other parts (login, payments, ...), asked in turn before the 404. */
    private final java.util.List<Routes> routes = new java.util.ArrayList<>();

    /** A group of endpoints: answers and returns true when it serves the endpoint. */
    public interface Routes {
        boolean handle(StandInBackend backend, String endpoint, Map<String, String> form, HttpExchange exchange)
                throws IOException, JSONException;
    }

    public StandInBackend() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/backend.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // Each part's routes are added here, one line each.
        routes.add(new FabRoutes());
        routes.add(new PaymentsRoutes());
        routes.add(new LaunchRoutes());
        routes.add(new ActionRoutes());
        routes.add(new ImRoutes());
        routes.add(new ComponentRoutes());
        routes.add(new LoginRoutes());
        routes.add(new ImplRoutes());
    }

    /** The base address the SDK is pointed at, ending with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    /** While down, every request is dropped without an answer, as when the server is unreachable. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Ends every issued token, as when the session expires. */
    public void expireTokens() {
        tokens.replaceAll((token, expiry) -> 0L);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (down) {
            exchange.close();
            return;
        }
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        String endpoint = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
        lastForms.put(endpoint, form);
        try {
            JSONObject device = new JSONObject(form.getOrDefault("device", "{}"));
            String udid = device.optString("DEVICE_IDENTIFIER");
            switch (endpoint) {
                case "sdk-config":
                    answer(exchange, 200, ok(new JSONObject(data.getJSONObject("config").toString().replace("{base}", baseUrl()))));
                    return;
                case "crypt-uris":
                    answer(exchange, 200, ok(data.getJSONObject("crypt_uris")));
                    return;
                case "crypt-key": {
                    String keyAndIv = randomText(32);
                    keys.put(udid, keyAndIv);
                    answer(exchange, 200, new JSONObject().put("code", 0).put("result", keyAndIv));
                    return;
                }
                case "crypt-token": {
                    String token = randomText(24);
                    tokens.put(token, System.currentTimeMillis() + data.getLong("token_ttl_seconds") * 1000);
                    answer(exchange, 200, ok(new JSONObject().put("token", token)));
                    return;
                }
                case "role-info":
                    if (!validToken(udid, exchange.getRequestHeaders().getFirst("X-T"))) {
                        answer(exchange, 401, new JSONObject().put("code", 401).put("message", "token expired"));
                        return;
                    }
                    answer(exchange, 200, new JSONObject().put("code", 0).put("message", "ok")
                            .put("result", new JSONObject().put("role_id", form.get("role_id"))));
                    return;
                case "event-report":
                case "exception-report":
                case "dist-report":
                    answer(exchange, 200, new JSONObject().put("code", 0).put("message", "ok"));
                    return;
                default:
                    for (Routes group : routes) {
                        if (group.handle(this, endpoint, form, exchange)) {
                            return;
                        }
                    }
                    answer(exchange, 404, new JSONObject().put("code", 404).put("message", "no such endpoint: " + endpoint));
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"code\":400,\"message\":\"bad request\"}");
        }
    }

    /** True when the header decrypts, with the key issued to this device, to a live token. */
    public boolean validToken(String udid, String header) {
        String keyAndIv = keys.get(udid);
        if (header == null || keyAndIv == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(keyAndIv.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(keyAndIv.substring(16).getBytes(StandardCharsets.UTF_8)));
            String token = new String(cipher.doFinal(Base64.getDecoder().decode(header)), StandardCharsets.UTF_8);
            Long expiry = tokens.get(token);
            return expiry != null && expiry > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    public static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "ok").put("result", result);
    }

    public String randomText(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    public static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        answer(exchange, status, body.toString());
    }

    public static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
