/*
 * Tests BasicJsInterface, the bridge that a web page calls with JSON strings, under Robolectric
 * against the backend that TestBackend.start() runs. Each test first calls openBridge to make a
 * fresh AlWebView and bridge on the game activity. It then calls a bridge method and reads the
 * last script that the inner WebView evaluated, to see which page function was called and with
 * what argument. When a call starts an OperateActivity, the test builds that activity from the
 * captured Intent and feeds back activity results with receiveResult. Asynchronous network calls
 * are awaited with TestBackend.idleUntil, and backend.lastForms shows the form fields each route
 * received.
 */
package com.mivaria.operate.component.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.server.ActionRoutes;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.download.WebkitDownloader;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;


/**
 * The web container's bridge and the cloud route call, against the stand-in backend; the vending
 * app's part is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicJsInterfaceTest {
    /**
     * The activity from TestBackend.initGame; it is the bridge's context, and the tests read the
     * intents it starts.
     */
    private Activity game;
    /**
     * Its lastForms map is keyed by route name and holds the fields of the last request on that
     * route.
     */
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // The backend starts before the game's init so that the init's requests have somewhere to
        // go; the assert makes a failed init show here rather than as odd failures in each test.
        backend = TestBackend.start();
        game = TestBackend.initGame();
        assertTrue(OperateProvider.getInstance().isInitialized());
    }

    /** The page asks for a file to be sent to the cloud client; its OperateActivity shows. */
    private OperateActivity sendClientFile() throws Exception {
        // Each call replaces page and bridge, so after a second call in one test lastScript reads
        // the newest page. setup() takes the host through create, start and resume, which is when
        // it makes the route call checked below.
        openBridge();
        bridge.sendClientFile("{\"name\":\"save.dat\",\"successFuncName\":\"onSent\",\"failFuncName\":\"onSendFail\"}");
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(OperateActivity.class, started).setup().get();
    }

    /** The result code handed to the page's fail function. */
    private int failCode() throws Exception {
        // The whole script is the failure message, so a wrong function name shows what was
        // actually called; the argument is a JSON string that is parsed again for result_code.
        assertTrue(lastScript(), lastScript().startsWith("onSendFail("));
        return new JSONObject((String) argOf(lastScript())).getInt("result_code");
    }

    @Test
    public void cloudRouteCallReturnsTheVendingAppsAnswer() throws Exception {
        OperateActivity host = sendClientFile();
        // The host forwards the page's call to the vending app as an explicit-package ROUTE intent
        // started for a result.
        ShadowActivity.IntentForResult call = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.ssbq.vending.action.ROUTE", call.intent.getAction());
        assertEquals("com.ssbq.vending", call.intent.getPackage());
        assertEquals("client_file", call.intent.getStringExtra("route"));
        JSONObject params = new JSONObject(call.intent.getStringExtra("params"));
        assertEquals("save.dat", params.getString("name"));
        // The page's callback names stay with the host and are not passed on in params.
        assertFalse(params.has("successFuncName"));

        // The data string reaches the success function unchanged, as a literal object in the
        // script, and the host finishes once it has answered.
        shadowOf(host).receiveResult(call.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_code", 0).putExtra("data", "{\"saved\":\"save.dat\"}"));
        assertEquals("onSent({\"saved\":\"save.dat\"});", lastScript());
        assertTrue(host.isFinishing());
    }

    @Test
    public void cloudRouteCallEndsCleanlyWhenNoAnswerComes() throws Exception {
        OperateActivity host = sendClientFile();
        ShadowActivity.IntentForResult call = shadowOf(host).getNextStartedActivityForResult();
        // An OK result with no data intent counts as no answer and gives code 3, while a cancel
        // below gives 4.
        shadowOf(host).receiveResult(call.intent, Activity.RESULT_OK, null);
        assertEquals(3, failCode());

        // cancelled in the vending app
        host = sendClientFile();
        call = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(call.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, failCode());
        assertTrue(host.isFinishing());

        // no vending app installed
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host = sendClientFile();
        assertEquals(3, failCode());
        assertTrue(host.isFinishing());
    }

    /**
     * Both are null until openBridge runs, so lastScript must not be called before it.
     */
    private AlWebView page;
    private BasicJsInterface bridge;

    private void openBridge() {
        page = new AlWebView(game);
        bridge = new BasicJsInterface(game, page);
    }

    private String lastScript() {
        // AlWebView wraps the real WebView under this resource id; the shadow returns null until a
        // script has been evaluated, which is why some waits check for null.
        WebView web = page.findViewById(Res.id("thee_native_webview"));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The first argument of the page function the script calls ("fn(arg);"). */
    private static Object argOf(String script) throws Exception {
        // Takes the text between the first "(" and the closing ");" and wraps it in brackets so
        // that any JSON value parses: for "onSent({\"a\":1});" it parses [{"a":1}] and returns a
        // JSONObject, and a quoted argument comes back as a String. The first "(" must be the
        // call's own parenthesis.
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 2) + "]").get(0);
    }

    private static LoginEntity login() throws Exception {
        LoginEntity entity = new LoginEntity();
        // Sets uid u-1 and an account token alt-1 on the user provider, so user() and the device
        // params of requests see this login.
        entity.parse(new JSONObject("{\"token\":\"t-1\",\"uid\":\"u-1\",\"is_register\":true,"
                + "\"account\":{\"account\":\"acc-1\",\"token\":\"alt-1\"},\"user\":{\"nick\":\"玩家\"}}"));
        OperateProvider.getInstance().getUserProvider().setLoginEntity(entity);
        return entity;
    }

    @Test
    public void requestDataCallsTheBackendWithTheCommonParams() throws Exception {
        openBridge();
        login();
        bridge.requestData("{\"url\":\"cloud-config\",\"method\":\"post\",\"params\":{\"page\":\"p1\"},"
                + "\"successFuncName\":\"onOk\",\"failFuncName\":\"onFail\"}");
        // The request runs off the main thread and its answer is posted back, so the test idles
        // until a script appears.
        TestBackend.idleUntil(() -> lastScript() != null);
        assertTrue(lastScript(), lastScript().startsWith("onOk({"));
        Map<String, String> form = backend.lastForms.get("cloud-config");
        assertEquals("p1", form.get("page"));
        // The device field is itself a JSON string, and its UID comes from the login above.
        assertEquals("u-1", new JSONObject(form.get("device")).getString("UID"));

        // lastScript still holds the earlier onOk call, so the wait checks for onFail rather than
        // for any script.
        bridge.requestData("{\"url\":\"no-such-thing\",\"successFuncName\":\"onOk\",\"failFuncName\":\"onFail\"}");
        TestBackend.idleUntil(() -> lastScript().startsWith("onFail("));
        // An unknown route gives a 404 from the backend, passed to the page as an object with a
        // code field.
        assertEquals(404, ((JSONObject) argOf(lastScript())).getInt("code"));
    }

    @Test
    public void infoCallsAnswerFromTheProviders() throws Exception {
        openBridge();
        login();
        JSONObject user = new JSONObject(bridge.user());
        assertEquals("u-1", user.getString("uid"));
        assertEquals("玩家", user.getString("nick"));
        // alt_token is the nested account token from the login, not the top-level token t-1.
        assertEquals("alt-1", user.getString("alt_token"));
        JSONObject game = new JSONObject(bridge.game());
        assertEquals("g-1", game.getString("key"));
        assertEquals("示例游戏", game.getString("gameName"));
        assertEquals("mtag-1", game.getString("mtagId"));
        JSONObject sdk = new JSONObject(bridge.sdk());
        assertEquals("1.11.1", sdk.getString("versionName"));
        assertEquals("g-1", sdk.getJSONObject("device").getString("GAME_KEY"));
        // Compared as an exact string, so the order of its keys matters.
        assertEquals("{\"client\":\"stand-in\",\"mode\":\"app\"}", bridge.client());
        assertFalse(new JSONObject(bridge.device()).getBoolean("isCloudDevice"));
        assertFalse(new JSONObject(bridge.vending()).getBoolean("installed"));
    }

    @Test
    public void openHtmlPageShowsTheGeneralContainerWithItsBridge() throws Exception {
        openBridge();
        // The page's URL is carried in the intent and loaded by the host's WebView, which gets its
        // own BasicJsInterface under exposedName.
        bridge.openHtmlPage("{\"url\":\"https://page.example/event\",\"outsideClose\":true}");
        Intent started = shadowOf(game).getNextStartedActivity();
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        WebView web = host.findViewById(Res.id("thee_native_webview"));
        assertEquals("https://page.example/event", shadowOf(web).getLastLoadedUrl());
        BasicJsInterface pageBridge = (BasicJsInterface) shadowOf(web).getJavascriptInterface(BasicJsInterface.exposedName);
        // the page handles back itself once it registered for it
        pageBridge.registerEvent(BasicJsInterface.E_BACK_PRESSED, "onBack");
        host.onBackPressed();
        assertEquals("onBack();", shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(host.isFinishing());
        // a page without history closes on goBack
        pageBridge.goBack();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aChosenPhotoIsUploadedToTheBackend() throws Exception {
        openBridge();
        // The bridge starts an OperateActivity, and that activity starts the system picker for a
        // result.
        bridge.openPhotoAlbum("{\"photoMaxNum\":1,\"successFuncName\":\"onChosen\"}");
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // the system picker's part: it hands back a picture
        File picture = new File(game.getCacheDir(), "picked.png");
        // Seven bytes are written, which is the size the upload result must report below.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(host.isFinishing());
        // The success argument is a string holding a JSON array of local paths; the first one is
        // then used for the upload.
        String path = new JSONArray((String) argOf(lastScript())).getString(0);

        bridge.uploadFile(new JSONObject().put("filePath", path).put("ext", "png").put("clientId", "c-1")
                .put("clientSecret", "s-1").put("successFuncName", "onUp").put("failFuncName", "onUpFail").toString());
        TestBackend.idleUntil(() -> lastScript().startsWith("onUp"));
        assertTrue(lastScript(), lastScript().startsWith("onUp("));
        // A result size of 7 matches the seven bytes written above.
        assertEquals(7, new JSONObject((String) argOf(lastScript())).getJSONObject("result").getInt("size"));

        // without a client id the backend refuses it
        bridge.uploadFile(new JSONObject().put("filePath", path).put("ext", "png")
                .put("successFuncName", "onUp").put("failFuncName", "onUpFail").toString());
        // No assert follows: the test relies on this wait reaching the fail call.
        TestBackend.idleUntil(() -> lastScript().startsWith("onUpFail"));
    }

    @Test
    public void anApkDownloadReportsProgressAndFinishes() throws Exception {
        openBridge();
        // Events are named by the page and mapped to page functions; downloadApk is then given
        // those names for progress and state.
        bridge.registerEvent("progress", "onProgress");
        bridge.registerEvent("state", "onState");
        String url = backend.baseUrl() + ActionRoutes.APK_PATH;
        bridge.downloadApk(url, "page", "progress", "state");
        TestBackend.idleUntil(() -> lastScript() != null && lastScript().startsWith("onState("));
        long size = new File("stubs/server/vending.apk").length();
        String path = WebkitDownloader.getProjection(url).filepath();
        // State 5 arrives with the quoted file path that getProjection gives for this URL, and the
        // file on disk matches the served APK's length.
        assertEquals("onState(5," + JSONObject.quote(path) + ");", lastScript());
        assertEquals(size, new File(path).length());
        bridge.installApk(url, "page", "");
        // The install intent is started from the application, not from the game activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void kickOutLogsOutWithTheMessage() throws Exception {
        openBridge();
        login();
        // kickOut logs the user out and shows the given message as a toast.
        bridge.kickOut("账号在别处登录");
        assertFalse(ApiAccount.isLoggedIn());
        assertEquals("账号在别处登录", ShadowToast.getTextOfLatestToast());
        // the page then asks for the user: nobody is logged in
        JSONObject user = new JSONObject(bridge.user());
        // With nobody logged in, user() still answers, with an empty uid and register false.
        assertEquals("", user.getString("uid"));
        assertFalse(user.getBoolean("register"));
    }

    @Test
    public void theKeyboardInTheLandscapeGameReachesThePage() throws Exception {
        openBridge();
        bridge.registerEvent(BasicJsInterface.E_KEYBOARD_CHANGED, "onKeyboard");
        // A Dialog's window serves as the window to watch; binding the monitor to the bridge
        // routes its reports to the page's keyboard event.
        Window window = new Dialog(game).getWindow();
        new KeyboardMonitor(window, KeyboardMonitor.DISPLAY_MODE_AUTO).bind(bridge);
        ViewTreeObserver layout = window.getDecorView().getViewTreeObserver();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        // The first layout pass records the full display height as the baseline before it is
        // shrunk.
        layout.dispatchOnGlobalLayout();
        // the keyboard comes up over 300 px of the window, and goes away
        display.setHeight(height - 300);
        layout.dispatchOnGlobalLayout();
        JSONObject shown = new JSONObject((String) argOf(lastScript()));
        assertTrue(shown.getBoolean("keyboardVisible"));
        assertEquals(300, shown.getInt("keyboardHeight"));
        display.setHeight(height);
        layout.dispatchOnGlobalLayout();
        assertFalse(new JSONObject((String) argOf(lastScript())).getBoolean("keyboardVisible"));
    }

    @Test
    public void performActionOpensAGeneralContainerPage() throws Exception {
        openBridge();
        bridge.performAction("{\"action_type\":\"inner_link\",\"action_args\":{\"container\":\"general\","
                + "\"url\":\"https://page.example/rules\"}}");
        // The start is posted, so the main looper must run before the intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        // The container kind general maps to GeneralHtmlFragment, named in the intent extra that
        // OperateActivity reads.
        assertEquals(GeneralHtmlFragment.class.getName(), started.getStringExtra("AbsActivity.fragment"));
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, started).setup().get();
        WebView web = host.findViewById(Res.id("thee_native_webview"));
        assertEquals("https://page.example/rules", shadowOf(web).getLastLoadedUrl());
    }
}
