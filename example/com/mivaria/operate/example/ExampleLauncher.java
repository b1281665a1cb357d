package com.mivaria.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.dll.DLLHelper;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.PayDialog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.server.LoginRoutes;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.persist.SdkPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Boots the example game under Robolectric (the Android host here) against the stand-in backend,
 * runs init and then the game call named by -Djob (init, role, login, logout, pay, quit, chat, speedup), prints each callback and writes
 * the window on top to target/example-JOB.png with its texts in target/example-JOB.txt.
 * -Dbackend=down starts with the backend unreachable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        String job = System.getProperty("job", "init");
        StandInBackend backend = TestBackend.start();
        backend.setDown("down".equals(System.getProperty("backend")));
        ShadowLog.stream = System.out;
        System.out.println("[example] backend at " + backend.baseUrl());
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestBackend.idleUntil(() -> !GameActivity.callbacks.isEmpty() || shownDialog() != null);

        if ("role".equals(job)) {
            TheeOperate.sendRoleInfo("s1", "一区", "r-100", "勇者", "12");
            TestBackend.idleUntil(() -> logged("sendRoleInfo:"));
        } else if ("login".equals(job)) {
            TheeOperate.login(game, (isSuccess, code, msg) -> GameActivity.record("login", isSuccess + ", " + code + ", " + msg));
            TestBackend.idleUntil(() -> shownDialog() != null || told("login:"));
        } else if ("logout".equals(job)) {
            // A former run of the game left its login on the device (uid and token), so the login
            // goes by token without the popup; then the game logs out.
            SdkPreference.set("login_uid", "10001");
            SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
            TheeOperate.login(game, (isSuccess, code, msg) -> GameActivity.record("login", isSuccess + ", " + code + ", " + msg));
            TestBackend.idleUntil(() -> told("login: true"));
            TheeOperate.logout();
            GameActivity.record("isLogin", String.valueOf(TheeOperate.isLogin()));
            TestBackend.idleUntil(() -> told("login: false"));
        } else if ("quit".equals(job)) {
            TheeOperate.quit(game, quit -> GameActivity.record("quit", String.valueOf(quit)));
            TestBackend.idleUntil(() -> shownDialog() != null);
        } else if ("pay".equals(job)) {
            // The player is logged in from a former run; the game asks to pay for an order.
            SdkPreference.set("login_uid", "10001");
            SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
            TheeOperate.login(game, (isSuccess, code, msg) -> GameActivity.record("login", isSuccess + ", " + code + ", " + msg));
            TestBackend.idleUntil(() -> told("login: true"));
            TheeOperate.pay(game, new TheeOrder(6, "example-order-1", "60钻石", "s1", "一区", "r-100", "勇者", "12"),
                    (isSuccess, code, msg) -> GameActivity.record("pay", isSuccess + ", " + code + ", " + msg));
            PayDialog cashier = (PayDialog) shownDialog();
            snapshot(game, "pay-cashier");
            // The cashier page's part (Robolectric runs no JavaScript): it asks to pay with
            // Alipay, shows the answer, then closes.
            WebView page = cashier.webView.findViewById(Res.id("thee_native_webview"));
            System.out.println("[example] cashier page " + shadowOf(page).getLastLoadedUrl() + " asks to pay with Alipay");
            cashier.nativeApi.pay("{\"channel\":\"77\"}", "onPay", "onInquiry");
            TestBackend.idleUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onPay("));
            System.out.println("[example] page told: " + shadowOf(page).getLastEvaluatedJavascript());
            cashier.nativeApi.dismiss();
            TestBackend.idleUntil(() -> told("pay:"));
        } else if ("chat".equals(job)) {
            // A returning player (as in logout) logs in; the chat service stand-in, the other side,
            // sends that player a message; then the game logs out.
            SdkPreference.set("login_uid", "10001");
            SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
            TheeOperate.login(game, (isSuccess, code, msg) -> GameActivity.record("login", isSuccess + ", " + code + ", " + msg));
            TestBackend.idleUntil(() -> told("login: true") && TestBackend.chat().isConnected("im_10001"));
            System.out.println("[example] chat connected as im_10001, pushed to " + TestBackend.chat().send("im_10001", "{\"text\":\"欢迎\"}"));
            TestBackend.idleUntil(() -> logged("[IMM] new message received"));
            TheeOperate.logout();
            TestBackend.idleUntil(() -> !TestBackend.chat().isConnected("im_10001"));
            System.out.println("[example] chat connected after logout: false");
        } else if ("speedup".equals(job)) {
            // A returning player (as in logout) on an arm64 phone logs in, taps the ball and, on the
            // user centre's game-tool page, sets the game speed to 2 (the page's part: its bridge calls).
            shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                    .applicationInfo.primaryCpuAbi = "arm64-v8a";
            SdkPreference.set("login_uid", "10001");
            SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
            TheeOperate.login(game, (isSuccess, code, msg) -> GameActivity.record("login", isSuccess + ", " + code + ", " + msg));
            FabController fab = OperateProvider.getInstance().getFabController();
            TestBackend.idleUntil(() -> told("login: true") && fab.isBallShowing()
                    && DLLHelper.getImplStatus(OperateProvider.getInstance().getDLLHelper()) == 0);
            fab.onBallClick();
            TestBackend.idleUntil(() -> fab.userCenterDialog != null && fab.userCenterDialog.isShowing());
            WebView page = fab.userCenterDialog.webView.findViewById(Res.id("thee_native_webview"));
            IOperateNative gameTool = (IOperateNative) shadowOf(page).getJavascriptInterface("gameToolNativeApi");
            System.out.println("[example] page: getGameToolStatus -> " + gameTool.invoke("{\"name\":\"getGameToolStatus\"}"));
            System.out.println("[example] page: setSpeed 2 -> " + gameTool.invoke("{\"name\":\"setSpeed\",\"speed\":2}"));
            System.out.println("[example] page: getSpeed -> " + gameTool.invoke("{\"name\":\"getSpeed\"}"));
            fab.userCenterDialog.dismiss();
            System.out.println("[example] speed-up state: " + OperateProvider.getInstance().getDLLHelper()
                    .invokeApi(new IOperate.Args("getSpeedupState")) + ", ball badge: " + badge(fab));
            // The player comes back (logs in again by token): the kept speed is set again and the
            // ball gets its badge.
            TheeOperate.logout();
            SdkPreference.set("login_uid", "10001");
            SdkPreference.set("login_token", LoginRoutes.issueToken(backend, "10001"));
            TheeOperate.login(game, (isSuccess, code, msg) -> GameActivity.record("login again", isSuccess + ", " + code + ", " + msg));
            TestBackend.idleUntil(() -> told("login again: true") && fab.ballProxy != null && !"none".equals(badge(fab)));
            System.out.println("[example] after the next login, speed " + GameTool.getInstance().getSpeed() + ", ball badge: " + badge(fab));
        } else if (!"init".equals(job)) {
            System.out.println("[example] unknown job " + job + " (init, role, login, logout, pay, quit, chat, speedup)");
        }
        snapshot(game, job);
        backend.stop();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static boolean told(String prefix) {
        return GameActivity.callbacks.stream().anyMatch(line -> line.startsWith(prefix));
    }

    private static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The ball's picture, "w*h", or "none" while it is the plain disc (its view is the fab package's own). */
    private static String badge(FabController fab) {
        Bitmap picture = TestBackend.ballBitmap(fab);
        return picture == null ? "none" : picture.getWidth() + "*" + picture.getHeight();
    }

    private static void snapshot(Activity game, String job) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = shownDialog();
        View top = dialog != null ? dialog.getWindow().getDecorView() : game.getWindow().getDecorView();
        File dir = new File("target");
        dir.mkdirs();
        StringBuilder texts = new StringBuilder();
        collectTexts(top, texts);
        Files.write(new File(dir, "example-" + job + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("[example] window on top (" + (dialog != null ? "dialog" : "game") + "): " + texts.toString().replace('\n', '|'));
        int width = top.getWidth() > 0 ? top.getWidth() : 720;
        int height = top.getHeight() > 0 ? top.getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        File png = new File(dir, "example-" + job + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[example] wrote " + png.getPath());
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
