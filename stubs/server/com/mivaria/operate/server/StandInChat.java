/*
 * Stand-in for the chat service (the operator's push server for in-game chat, which can't be had
 * here): a plain socket server on 127.0.0.1 that speaks the SDK chat client's protocol (one JSON
 * line per message). It signs users in when their chat token is the one the backend issued
 * (ImRoutes) and pushes the messages it is given to the connected user.
 */
package com.mivaria.operate.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInChat {
    private final String clientId;
    private final String clientSecret;
    private final ServerSocket server;
    /** Signed-in connections per chat user id. */
    private final Map<String, List<Socket>> users = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    /** Serves the app with the client id and secret of backend.json's config "im". */
    public StandInChat(JSONObject imConfig) throws IOException {
        clientId = imConfig.optString("client_id");
        clientSecret = imConfig.optString("client_secret");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "stand-in-chat");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** "host:port", the value of the app's meta-data THEE_OPERATE_IM_ADDRESS. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The chat token of a user: hex HMAC-SHA256 of the user id under the client secret. */
    public static String tokenFor(String clientSecret, String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(userId.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isConnected(String userId) {
        List<Socket> sockets = users.get(userId);
        return sockets != null && !sockets.isEmpty();
    }

    /** Pushes the messages to every connection of the user; returns how many were reached. */
    public int send(String userId, String... messages) throws JSONException {
        JSONArray list = new JSONArray();
        for (String message : messages) {
            list.put(new JSONObject().put("id", String.valueOf(nextId.getAndIncrement())).put("message", message));
        }
        String line = new JSONObject().put("type", "push").put("messages", list).toString();
        int reached = 0;
        for (Socket socket : users.getOrDefault(userId, new CopyOnWriteArrayList<>())) {
            try {
                write(socket, line);
                reached++;
            } catch (IOException e) {
                drop(userId, socket);
            }
        }
        return reached;
    }

    /** Drops the user's connections, as a lost network does. */
    public void disconnect(String userId) {
        for (Socket socket : users.getOrDefault(userId, new CopyOnWriteArrayList<>())) {
            drop(userId, socket);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "stand-in-chat-user");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the sign-in line, answers it, then holds the connection until the client closes it. */
    private void serve(Socket socket) {
        String userId = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            JSONObject auth = new JSONObject(in.readLine());
            String refusal = refusal(auth);
            if (refusal == null) {
                userId = auth.getString("user_id");
                users.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>()).add(socket);
            }
            write(socket, new JSONObject().put("type", "auth").put("ok", refusal == null)
                    .put("message", refusal == null ? "ok" : refusal).toString());
            if (refusal != null) {
                socket.close();
                return;
            }
            while (in.readLine() != null) {
                // the client sends nothing after signing in
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // a dropped or garbled connection ends here
        }
        if (userId != null) {
            drop(userId, socket);
        }
    }

    private String refusal(JSONObject auth) {
        String userId = auth.optString("user_id");
        String token = auth.optString("token");
        if (!clientId.equals(auth.optString("client_id"))) {
            return "unknown client";
        }
        if (!md5(clientId + userId + token + clientSecret).equals(auth.optString("sign"))) {
            return "bad sign";
        }
        if (userId.isEmpty() || !tokenFor(clientSecret, userId).equals(token)) {
            return "bad token";
        }
        return null;
    }

    private void drop(String userId, Socket socket) {
        List<Socket> sockets = users.get(userId);
        if (sockets != null) {
            sockets.remove(socket);
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void write(Socket socket, String line) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
