package com.mivaria.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.server.StandInChat;
import com.mivaria.operate.support.AlContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: one stand-in backend and chat service per JVM, and the app's meta-data pointed at them.
 */
public final class TestBackend {
    private static StandInBackend backend;
    private static StandInChat chat;

    private TestBackend() {
    }

    /** Starts the backend once, points the app at it and sets the SDK's context. */
    public static synchronized StandInBackend start() throws Exception {
        if (backend == null) {
            backend = new StandInBackend();
            chat = new StandInChat(backend.data.getJSONObject("config").getJSONObject("im"));
        }
        backend.setDown(false);
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(ApiProvider.META_API_BASE, backend.baseUrl());
        metaData.putString(Env.ONLINE.addressKey, chat.address());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        AlContext.init(app);
        return backend;
    }

    /** The chat service stand-in, started with the backend. */
    public static StandInChat chat() {
        return chat;
    }

    /** A game activity on which the game has run TheeOperate.init, once its answer has come. */
    public static Activity initGame() throws InterruptedException {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> init = new ArrayList<>();
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(), (ok, code, msg) -> init.add(ok));
        idleUntil(() -> !init.isEmpty());
        return game;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The picture the ball draws (its view and conf are the fab package's own). */
    public static Bitmap ballBitmap(FabController fab) {
        try {
            Field view = fab.ballProxy.getClass().getDeclaredField("view");
            view.setAccessible(true);
            Object ball = view.get(fab.ballProxy);
            Field conf = ball.getClass().getSuperclass().getDeclaredField("conf");
            conf.setAccessible(true);
            Object c = conf.get(ball);
            Field bitmap = c.getClass().getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            return (Bitmap) bitmap.get(c);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
