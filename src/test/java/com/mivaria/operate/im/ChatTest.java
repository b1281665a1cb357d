/*
 * Tests the in-game chat client and the page bridge ChatJsInterface. setUp starts the backend and
 * gets the chat server handle, runs TheeOperate.init with game id g-1, and waits for both the init
 * callback and MobileIM to be initialized. It then builds an AlWebView with a ChatJsInterface on
 * it. The login helper sets a LoginEntity and dispatches a successful login, which makes the
 * client connect as "im_" plus the uid with a token from the im-token route. lastJs reads the
 * page's last evaluated script, as in the other bridge tests.
 */
package com.mivaria.operate.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.server.StandInChat;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * In-game chat: the chat client follows init, login and logout; pushed messages reach the
 * listeners and the chat page; the page's ssbq_chat bridge picks, uploads and turns to portrait.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private StandInBackend backend;
    private StandInChat chat;
    private Activity game;
    private AlWebView page;
    private ChatJsInterface bridge;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        // The handle lets the test check connections, push messages to a chat user and drop a
        // connection.
        chat = TestBackend.chat();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> inited = new ArrayList<>();
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(), (ok, code, msg) -> inited.add(ok));
        // The init callback can run before MobileIM is ready, so both are waited for.
        TestBackend.idleUntil(() -> !inited.isEmpty() && MobileIM.isInitialized());
        page = new AlWebView(game);
        bridge = new ChatJsInterface(page);
    }

    private static void login(String uid) throws Exception {
        LoginEntity entity = new LoginEntity();
        // For uid u7 the login token is t-u7 and the account token at-u7; the im-token request
        // carries the account token.
        entity.parse(new JSONObject().put("uid", uid).put("token", "t-" + uid)
                .put("account", new JSONObject().put("account", "a-" + uid).put("token", "at-" + uid)));
        OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
        Login.getInstance().dispatchResult(AlResult.OK);
    }

    private String lastJs() {
        WebView webView = page.findViewById(Res.id("thee_native_webview"));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void chatFollowsLoginMessagesReachListenersAndPageLogoutLeaves() throws Exception {
        List<String> received = new ArrayList<>();
        // Forwards each pushed message to the bridge, as the chat page would get it. The listener
        // is removed in finally so it does not stay on the provider's IM service after the test.
        OnMessageReceiverListener listener = list -> {
            for (PushResult result : list) {
                received.add(result.getMessage());
                bridge.onMessageReceived(result.getMessage());
            }
        };
        InstantMessage im = OperateProvider.getInstance().getImService();
        im.addMessageListener(listener);
        bridge.registerEvent(ChatJsInterface.MESSAGE_EVENT, "chat.onMsg");
        try {
            login("u7");
            // The chat user id is the login uid with an "im_" prefix.
            TestBackend.idleUntil(() -> chat.isConnected("im_u7"));
            assertEquals("at-u7", backend.lastForms.get("im-token").get("token"));

            // The server's send returns 1 while the user is connected and 0 after logout.
            assertEquals(1, chat.send("im_u7", "{\"text\":\"你好\"}"));
            TestBackend.idleUntil(() -> received.size() == 1);
            assertEquals("{\"text\":\"你好\"}", received.get(0));
            // The message reaches the page as one JSON-quoted string argument.
            assertEquals("chat.onMsg(" + JSONObject.quote("{\"text\":\"你好\"}") + ");", lastJs());

            ApiAccount.logout();
            TestBackend.idleUntil(() -> !chat.isConnected("im_u7"));
            assertEquals(0, chat.send("im_u7", "lost"));
        } finally {
            im.removeMessageListener(listener);
        }
    }

    @Test
    public void refusedSignInEndsDisconnectedAndResumeConnectsAgain() throws Exception {
        List<State> states = new ArrayList<>();
        // The listener records every state change; a token the server refuses gives CONNECTING and
        // then DISCONNECTED, never CONNECTED.
        MobileIM.setSocketStateListener(states::add);
        try {
            MobileIM.setUser("im_u8", "forged");
            TestBackend.idleUntil(() -> states.contains(State.DISCONNECTED));
            assertEquals(State.CONNECTING, states.get(0));
            assertFalse(states.contains(State.CONNECTED));
            assertFalse(chat.isConnected("im_u8"));

            // signed in with the token the backend issues; a lost connection comes back when the game does
            login("u8");
            TestBackend.idleUntil(() -> chat.isConnected("im_u8"));
            // The server drops the connection; once the last state is DISCONNECTED, a host resume
            // makes the client connect again.
            chat.disconnect("im_u8");
            TestBackend.idleUntil(() -> states.get(states.size() - 1) == State.DISCONNECTED);
            MobileIM.onHostActivityResumed();
            TestBackend.idleUntil(() -> chat.isConnected("im_u8"));
        } finally {
            // Clears the listener and logs out so later tests start with no chat user.
            MobileIM.setSocketStateListener(null);
            ApiAccount.logout();
        }
    }

    @Test
    public void pagePicksAPhotoAndUploadsIt() throws Exception {
        // The bridge starts an OperateActivity, which starts the system picker for a result.
        bridge.openPhotoAlbum("{\"photoMaxNum\":1,\"successFuncName\":\"chat.onPicked\"}");
        Intent started = shadowOf(game).getNextStartedActivity();
        ActivityController<OperateActivity> chooser = Robolectric.buildActivity(OperateActivity.class, started).setup();
        // the system's picker (another program) answers with a picture
        File picture = new File(game.getCacheDir(), "shot.png");
        Files.write(picture.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
        Intent picked = shadowOf(chooser.get()).getNextStartedActivityForResult().intent;
        shadowOf(chooser.get()).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String js = lastJs();
        assertTrue(js, js.startsWith("chat.onPicked("));
        // "chat.onPicked(" is 14 characters, so the substring is the quoted argument. The outer
        // array unwraps it to a string, and that string is a JSON array of paths.
        String path = new JSONArray(new JSONArray("[" + js.substring(14, js.length() - 2) + "]").getString(0)).getString(0);

        bridge.uploadFile(new JSONObject().put("filePath", path).put("ext", "png")
                .put("successFuncName", "chat.onUploaded").put("failFuncName", "chat.onUploadFailed").toString());
        TestBackend.idleUntil(() -> lastJs().startsWith("chat.onUploaded("));
        // The uploaded file goes to the im-upload route as Base64 in the file field, along with
        // the chat client id.
        assertEquals("PNGDATA", new String(Base64.decode(backend.lastForms.get("im-upload").get("file"), 0), StandardCharsets.UTF_8));
        assertEquals("stand-in-chat", backend.lastForms.get("im-upload").get("client_id"));

        // A path with no file behind it ends in the fail function.
        bridge.uploadFile("{\"filePath\":\"/no/such/file\",\"ext\":\"png\",\"successFuncName\":\"chat.onUploaded\",\"failFuncName\":\"chat.onUploadFailed\"}");
        TestBackend.idleUntil(() -> lastJs().startsWith("chat.onUploadFailed("));
    }

    @Test
    public void toggleRotateShowsThePortraitCompanionAndTellsThePageWhenItCloses() throws Exception {
        bridge.registerEvent(ChatJsInterface.ROTATE_EVENT, "chat.onRotate");
        // The portrait page is started from posted work, so the looper is idled before the intent
        // is read.
        bridge.toggleRotate("{\"url\":\"about:blank\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ActivityController<OperateActivity> companion =
                Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, companion.get().getRequestedOrientation());

        // the portrait page turns back through its own bridge
        WebView companionView = companion.get().findViewById(Res.id("thee_native_webview"));
        // The companion's bridge is fetched as an Object and called through reflection on its
        // runtime class; setAccessible allows the call even when that class is not accessible
        // here.
        Object companionBridge = shadowOf(companionView).getJavascriptInterface(ChatJsInterface.CHAT_PAGE_TAG);
        Method toggle = companionBridge.getClass().getMethod("toggleRotate", String.class);
        toggle.setAccessible(true);
        toggle.invoke(companionBridge, "{}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(companion.get().isFinishing());
        // The original page's rotate event is checked only after the companion has been taken
        // through destroy.
        companion.pause().stop().destroy();
        assertEquals("chat.onRotate();", lastJs());
    }
}
