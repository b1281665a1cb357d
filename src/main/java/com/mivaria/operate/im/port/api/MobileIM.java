/*
 * A chat client that holds at most one connection, a Session running on its own thread.
 * Initializer.init stores options, media and the address once and connects; setUser and
 * onHostActivityResumed connect again, and each connect closes the current Session first. All
 * static state except the listeners is guarded by the MobileIM class lock, and a Session reports
 * state or messages only while isCurrent confirms it is still the client's connection. Every
 * listener call is posted to the main thread.
 */
package com.mivaria.operate.im.port.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.im.port.spi.OnSocketStateListener;
import com.mivaria.operate.impl.support.DLLMetaData;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's own chat client: one plain socket to the chat service, one line of JSON per message
 * each way. It signs in with {"type":"auth","client_id","channel","user_id","token","sign"} (sign:
 * md5 of client id, user id, token and client secret) and is answered {"type":"auth","ok":..};
 * then the service pushes {"type":"push","messages":[{"id","message"}]}. Listeners hear messages
 * and state changes on the main thread. An empty user means no connection.
 */
public final class MobileIM {
    /**
     * Every listener call goes through this handler, so listeners run on the main thread whatever
     * thread the event came from.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets notifyMessages iterate on the main thread while listeners are added or
     * removed from any thread.
     */
    private static final List<OnMessageReceiverListener> messageListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile since it is set from any thread and read in a runnable on the main thread.
     */
    private static volatile OnSocketStateListener socketStateListener;
    /**
     * options, media and address are set once in init; session is the current connection or null,
     * always changed under the class lock.
     */
    private static IMOptions options;
    private static IMMedia media;
    private static String address;
    private static Session session;

    private MobileIM() {
    }

    public static synchronized boolean isInitialized() {
        // media is set only by init, so it doubles as the once-only flag.
        return media != null;
    }

    /** The game is in front again: reconnects when the connection was lost. */
    public static synchronized void onHostActivityResumed() {
        // Reconnects only with a signed-in user and no session or an ended one; a live session is
        // left alone.
        if (media != null && !TextUtils.isEmpty(media.userId) && (session == null || session.lost)) {
            connect();
        }
    }

    public static void addMessageListener(OnMessageReceiverListener listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public static void removeMessageListener(OnMessageReceiverListener listener) {
        messageListeners.remove(listener);
    }

    public static void setSocketStateListener(OnSocketStateListener listener) {
        socketStateListener = listener;
    }

    /** Signs in as this user (closing the former connection); an empty user id only disconnects. */
    public static synchronized void setUser(String userId, String token) {
        // Before init the user is not stored, so it must be set again after init.
        if (media == null) {
            return;
        }
        media.user(userId, token);
        connect();
    }

    private static void connect() {
        // Once replaced, the old session's own report is silent, so DISCONNECTED is told here,
        // unless the session had already ended and told it itself.
        if (session != null) {
            session.close();
            if (!session.lost) {
                notifyState(State.DISCONNECTED);
            }
            session = null;
        }
        // An empty user stops here, which is how setUser with an empty id only disconnects.
        if (TextUtils.isEmpty(media.userId)) {
            return;
        }
        // With no address, for instance the meta-data missing, no session is made and the state
        // stays disconnected.
        if (TextUtils.isEmpty(address)) {
            AlLog.e("[IM] no chat service address (meta-data %s)", options.env.addressKey);
            return;
        }
        // Every caller of connect holds the class lock, so the session is set before its thread
        // can call isCurrent.
        session = new Session(address, options.debuggable, authLine(media));
        new Thread(session, "thee-im").start();
    }

    /**
     * The sign hashes client id, user id, token and client secret joined in that order, e.g. "c",
     * "u", "t", "s" give the md5 of "cuts"; the secret itself is not sent.
     */
    private static String authLine(IMMedia media) {
        try {
            return new JSONObject().put("type", "auth").put("client_id", media.clientId)
                    .put("channel", media.channel).put("user_id", media.userId).put("token", media.userToken)
                    .put("sign", Sign.md5(media.clientId + media.userId + media.userToken + media.clientSecret))
                    .toString();
        } catch (JSONException e) {
            // Keys are literals and values strings, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static void notifyState(final State state) {
        // The listener is read when the runnable runs, so the one set at that moment hears the
        // state.
        MAIN.post(() -> {
            OnSocketStateListener listener = socketStateListener;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        });
    }

    private static void notifyMessages(final List<PushResult> results) {
        // Each listener gets the same results list.
        MAIN.post(() -> {
            for (OnMessageReceiverListener listener : messageListeners) {
                listener.onMessageReceived(results);
            }
        });
    }

    /**
     * Synchronized, so a session's check waits for a connect in progress and sees false once it
     * has been replaced.
     */
    private static synchronized boolean isCurrent(Session s) {
        return session == s;
    }

    /** Sets the client up once: {@code new Initializer(activity).options(o).media(m).init()}. */
    public static class Initializer {
        private final Activity activity;
        private IMOptions options = new IMOptions();
        private IMMedia media = new IMMedia();

        public Initializer(Activity activity) {
            this.activity = activity;
        }

        public Initializer options(IMOptions options) {
            this.options = options;
            return this;
        }

        public Initializer media(IMMedia media) {
            this.media = media;
            return this;
        }

        /** Reads the service's address for the environment and connects when the media has a user. */
        public void init() {
            // The lock and the media check make any later init do nothing, even with other options
            // or media.
            synchronized (MobileIM.class) {
                if (MobileIM.media != null) {
                    return;
                }
                MobileIM.options = options;
                MobileIM.media = media;
                // The address is read from the application's meta-data under the environment's
                // key.
                MobileIM.address = DLLMetaData.getMetaString(activity.getApplicationContext(), options.env.addressKey);
                connect();
            }
        }
    }

    /** One connection as one user, read on its own thread until it ends. */
    private static final class Session implements Runnable {
        private final String address;
        private final boolean debuggable;
        private final String auth;
        /**
         * Created with the session so close() can end it at any time; a socket closed before or
         * during connect or readLine throws, which ends run.
         */
        private final Socket socket = new Socket();
        /**
         * Set once run ends for any reason; connect and onHostActivityResumed read it.
         */
        volatile boolean lost;

        Session(String address, boolean debuggable, String auth) {
            this.address = address;
            this.debuggable = debuggable;
            this.auth = auth;
        }

        @Override
        public void run() {
            report(State.CONNECTING);
            try {
                // Splits at the last colon, so "h:9000" gives host "h" and port 9000; an address
                // with no colon or a bad port throws and ends the session like any other failure.
                int colon = address.lastIndexOf(':');
                // The connect gives up after 10000 ms.
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 10000);
                OutputStream out = socket.getOutputStream();
                // The auth line goes first, ended by a newline, since each message is one line.
                out.write((auth + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (debuggable) {
                        AlLog.v("[IM] <<< %s", line);
                    }
                    // A line that is not JSON throws and ends the session.
                    JSONObject json = new JSONObject(line);
                    if ("auth".equals(json.optString("type"))) {
                        if (!json.optBoolean("ok")) {
                            AlLog.e("[IM] sign-in refused: %s", json.optString("message"));
                            // A refused sign-in ends the session; nothing retries until setUser or
                            // onHostActivityResumed.
                            break;
                        }
                        // CONNECTED is told only after the service accepts the sign-in, not when
                        // the socket opens.
                        report(State.CONNECTED);
                    } else if ("push".equals(json.optString("type"))) {
                        JSONArray messages = json.optJSONArray("messages");
                        List<PushResult> results = new ArrayList<>();
                        // A push with no messages array gives an empty list, and empty lists or a
                        // replaced session tell no listener.
                        for (int i = 0; messages != null && i < messages.length(); i++) {
                            JSONObject message = messages.getJSONObject(i);
                            results.add(new PushResult(message.optString("id"), message.optString("message")));
                        }
                        if (!results.isEmpty() && isCurrent(this)) {
                            notifyMessages(results);
                        }
                    }
                }
            } catch (IOException | JSONException | RuntimeException e) {
                AlLog.e(e, "[IM] connection to %s", address);
            } finally {
                close();
            }
            // Set before the report so a reconnect sees this session as ended and connect does not
            // report DISCONNECTED a second time.
            lost = true;
            report(State.DISCONNECTED);
        }

        /** Tells the state while this is the client's connection (a replaced one is silent). */
        private void report(State state) {
            if (isCurrent(this)) {
                notifyState(state);
            }
        }

        /**
         * Called from connect and from run's finally, so a second close is normal and its
         * IOException is ignored.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
