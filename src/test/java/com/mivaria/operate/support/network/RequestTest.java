/*
 * Exercises the network Request builder against a real HTTP server on a free loopback port. The
 * /ok route records what arrived and answers a success envelope; /fail answers HTTP 500 with an
 * error envelope. Callbacks are delivered on the main looper, so each test waits with await, which
 * idles that looper until the result reference is set. Results come back either parsed into a
 * ResponseModel such as NameModel or as the raw Response. A port with no listener checks the
 * network-error branch.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.ChainedMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private HttpServer server;
    /**
     * Filled on the server's handler thread and read on the test thread, hence a concurrent map.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    /** Reads "name" from the result object; succeeds on HTTP 200 with code 0. */
    public static class NameModel implements ResponseModel {
        String name;

        @Override
        public boolean isSuccess(int status, JSONObject data) {
            // A non-200 status, a null body or a code other than 0 means failure; a body with no
            // code reads as -1.
            return status == 200 && data != null && data.optInt("code", -1) == 0;
        }

        @Override
        public void parse(JSONObject data) {
            // Gets the result object, not the whole envelope: /ok's "result" holds name n1 while
            // message sits beside it.
            name = data.optString("name");
        }
    }

    @Before
    public void setUp() throws IOException {
        // Must run before any test reads AlContext.options() or sends a request.
        AlContext.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", ex -> {
            seen.put("body", new String(Request.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            seen.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
            seen.put("header", ex.getRequestHeaders().getFirst("X-Test"));
            seen.put("common", ex.getRequestHeaders().getFirst("X-Sdk"));
            seen.put("ua", ex.getRequestHeaders().getFirst("User-Agent"));
            answer(ex, 200, "{\"code\":0,\"message\":\"fine\",\"result\":{\"name\":\"n1\"}}");
        });
        server.createContext("/fail", ex -> answer(ex, 500, "{\"code\":7,\"message\":\"boom\"}"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string length, so non-ASCII bodies are not
        // cut short.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Idles the main looper until the callback has come, at most 10 s. */
    private static <T> AlResult<T> await(AtomicReference<AlResult<T>> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms; each pass idles the main looper so that a callback posted there can
        // run.
        while (ref.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", ref.get());
        return ref.get();
    }

    @Test
    public void postWithModelRoundTrip() throws Exception {
        // A header set on the shared options arrives alongside the request's own X-Test header.
        AlContext.options().header("X-Sdk", "s1");
        AtomicReference<AlResult<NameModel>> ref = new AtomicReference<>();
        AtomicBoolean onMain = new AtomicBoolean();
        Request.post().api(url("/ok"))
                .body(new ChainedMap<String, String>().chain("a", "1").chain("b", "x y"))
                .header("X-Test", "t1")
                .execute(NameModel.class, r -> {
                    onMain.set(Looper.myLooper() == Looper.getMainLooper());
                    ref.set(r);
                });
        AlResult<NameModel> result = await(ref);

        assertTrue(result.success());
        assertEquals(0, result.code());
        assertEquals("fine", result.message());
        assertEquals("n1", result.data().name);
        assertTrue(onMain.get());
        // Form fields may come in either order; the space in "x y" is encoded as +.
        assertTrue(seen.get("body"), seen.get("body").matches("a=1&b=x\\+y|b=x\\+y&a=1"));
        assertTrue(seen.get("type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("t1", seen.get("header"));
        assertEquals("s1", seen.get("common"));
        assertEquals(AlContext.options().userAgent(), seen.get("ua"));
    }

    @Test
    public void failingAnswerGoesToErrorBranch() throws Exception {
        AtomicReference<AlResult<NameModel>> model = new AtomicReference<>();
        // On HTTP 500 the model path still reads code 7 and message boom from the envelope, but
        // leaves data null and is not a network error.
        Request.get().api(url("/fail")).execute(NameModel.class, model::set);
        AlResult<NameModel> result = await(model);
        assertFalse(result.success());
        assertEquals(7, result.code());
        assertEquals("boom", result.message());
        assertNull(result.data());
        assertFalse(result.isNetworkError());

        AtomicReference<AlResult<Response>> raw = new AtomicReference<>();
        // Without a model class the callback gets the raw Response even on failure, with its HTTP
        // status and body JSON.
        Request.get().api(url("/fail")).execute(raw::set);
        AlResult<Response> rawResult = await(raw);
        assertFalse(rawResult.success());
        assertEquals(500, rawResult.data().code());
        assertEquals("boom", rawResult.data().json().optString("message"));
    }

    @Test
    public void closedPortIsNetworkError() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a local port with no listener, so the
        // request is reported as a network error with no data.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        AtomicReference<AlResult<Response>> ref = new AtomicReference<>();
        Request.get().api("http://127.0.0.1:" + port + "/").execute(ref::set);
        AlResult<Response> result = await(ref);
        assertTrue(result.isNetworkError());
        assertFalse(result.success());
        assertNull(result.data());
    }
}
