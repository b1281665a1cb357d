package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlContext;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The HTTP methods a {@link Request} is sent with.
 */
public enum Method {
    GET, POST, HEAD;

    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 30_000;

    /**
     * Opens a connection for the request with this method: the request's URL with its query, the
     * SDK's common headers, its User-Agent and the request's own headers. POST writes the request's
     * form body; GET and HEAD leave the connection unconnected, so a caller may still change it
     * (e.g. setInstanceFollowRedirects) before reading the answer.
     */
    public HttpURLConnection openConnection(Request request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        connection.setRequestMethod(name());
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        AlContext.Options options = AlContext.options();
        for (Map.Entry<String, String> header : options.headers().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        connection.setRequestProperty("User-Agent", options.userAgent());
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (this == POST) {
            byte[] form = request.form().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
        }
        return connection;
    }
}
