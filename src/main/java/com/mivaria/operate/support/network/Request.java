package com.mivaria.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.security.Encode;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP request to the backend (or any URL): built with {@link #get()}, {@link #post()} or
 * {@link #head()}, sent on a shared worker thread, its {@link AlResult} handed to the listener on
 * the main looper.
 * <ul>
 * <li>No answer: code {@link AlResult#CODE_NETWORK_ERROR}, not successful, no data.</li>
 * <li>With a {@link ResponseModel}: success is the model's {@code isSuccess}; the code is the
 * JSON's "code" (else 0 on success, 3 on failure); the message the JSON's "message" or "msg";
 * the data the parsed model, on success only.</li>
 * <li>Raw: success is HTTP 2xx; the data is the {@link Response} whenever an answer came.</li>
 * </ul>
 */
public class Request {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "thee-network");
        thread.setDaemon(true);
        return thread;
    });

    private final Method method;
    private String api;
    private Map<?, ?> params;
    private Map<?, ?> body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    private Request(Method method) {
        this.method = method;
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    /** The full URL to call. */
    public Request api(String url) {
        this.api = url;
        return this;
    }

    /** Query parameters added to the URL; null for none. */
    public Request params(Map<?, ?> query) {
        this.params = query;
        return this;
    }

    /** Form fields sent as the POST body; null for none. */
    public Request body(Map<?, ?> form) {
        this.body = form;
        return this;
    }

    /** A header of this request; a null value sends no header. */
    public Request header(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
        return this;
    }

    /** Sends the request and hands the answer, read as the given model, to the listener. */
    public <T extends ResponseModel> void execute(final Class<T> model, final AlListener<T> listener) {
        EXECUTOR.execute(() -> {
            Response response;
            try {
                response = fetch();
            } catch (Exception e) {
                deliver(listener, networkError(e));
                return;
            }
            AlResult<T> result;
            try {
                result = toModelResult(model, response);
            } catch (Exception e) {
                AlLog.e(e, "%s: reading the answer", model.getSimpleName());
                result = new AlResult<>(3, false, String.valueOf(e.getMessage()));
            }
            deliver(listener, result);
        });
    }

    /** Sends the request and hands the raw answer to the listener. */
    public void execute(final AlListener<Response> listener) {
        EXECUTOR.execute(() -> {
            AlResult<Response> result;
            try {
                Response response = fetch();
                boolean success = response.isSuccessful();
                JSONObject json = response.json();
                result = new AlResult<>(code(json, success), success, message(json, success), response);
            } catch (Exception e) {
                result = networkError(e);
            }
            deliver(listener, result);
        });
    }

    static ExecutorService executor() {
        return EXECUTOR;
    }

    /** Calls the server on the current thread; throws when no answer came. */
    Response fetch() throws Exception {
        HttpURLConnection connection = method.openConnection(this);
        try {
            int code = connection.getResponseCode();
            Runnable expired = AlContext.options().tokenExpiredListener;
            if (code == 401 && expired != null) {
                new Handler(Looper.getMainLooper()).post(expired);
            }
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, in == null ? new byte[0] : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    String url() {
        String query = encode(params);
        if (query.isEmpty()) {
            return api;
        }
        return api + (api.contains("?") ? "&" : "?") + query;
    }

    String form() {
        return encode(body);
    }

    Map<String, String> headers() {
        return headers;
    }

    private static <T extends ResponseModel> AlResult<T> toModelResult(Class<T> type, Response response)
            throws Exception {
        JSONObject json = response.json();
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T model = constructor.newInstance();
        boolean success;
        try {
            success = model.isSuccess(response.code(), json);
        } catch (RuntimeException e) {
            AlLog.e(e, "%s.isSuccess", type.getSimpleName());
            success = false;
        }
        if (!success) {
            return new AlResult<>(code(json, false), false, message(json, false));
        }
        JSONObject result = json == null ? null : json.optJSONObject("result");
        model.parse(result != null ? result : json != null ? json : new JSONObject());
        return new AlResult<>(code(json, true), true, message(json, true), model);
    }

    private static int code(JSONObject json, boolean success) {
        int fallback = success ? 0 : 3;
        return json != null && json.has("code") ? json.optInt("code", fallback) : fallback;
    }

    private static String message(JSONObject json, boolean success) {
        String message = json == null ? "" : json.optString("message", json.optString("msg"));
        if (!message.isEmpty()) {
            return message;
        }
        return success ? "ok" : Res.getString(Res.string("thee_network_error_normal"));
    }

    private static <T> AlResult<T> networkError(Exception e) {
        AlLog.e(e, "request failed");
        return new AlResult<>(AlResult.CODE_NETWORK_ERROR, false,
                Res.getString(Res.string("thee_network_error_no_connection")));
    }

    static <T> void deliver(final AlListener<T> listener, final AlResult<T> result) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFinished(result));
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String encode(Map<?, ?> fields) {
        StringBuilder sb = new StringBuilder();
        if (fields == null) {
            return "";
        }
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            if (field.getKey() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Encode.urlEncode(String.valueOf(field.getKey()))).append('=')
                    .append(Encode.urlEncode(field.getValue() == null ? "" : String.valueOf(field.getValue())));
        }
        return sb.toString();
    }
}
