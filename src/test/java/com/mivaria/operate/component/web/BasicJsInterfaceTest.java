package com.mivaria.operate.component.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.provider.OperateProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The web container's bridge and the cloud route call, against the stand-in backend; the vending
 * app's part is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicJsInterfaceTest {
    private Activity game;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> init = new ArrayList<>();
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(), (ok, code, msg) -> init.add(ok));
        TestBackend.idleUntil(() -> !init.isEmpty());
        assertTrue(OperateProvider.getInstance().isInitialized());
    }

    /** Starts the client-file route call and shows its OperateActivity. */
    private OperateActivity sendClientFile() throws Exception {
        CloudFileSender.send(game, new JSONObject().put("name", "save.dat"),
                (code, msg, data) -> results.add(code + ":" + data));
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(OperateActivity.class, started).setup().get();
    }

    @Test
    public void cloudRouteCallReturnsTheVendingAppsAnswer() throws Exception {
        OperateActivity host = sendClientFile();
        ShadowActivity.IntentForResult call = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.ssbq.vending.action.ROUTE", call.intent.getAction());
        assertEquals("com.ssbq.vending", call.intent.getPackage());
        assertEquals("client_file", call.intent.getStringExtra("route"));
        assertEquals("save.dat", new JSONObject(call.intent.getStringExtra("params")).getString("name"));

        shadowOf(host).receiveResult(call.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_code", 0).putExtra("data", "{\"saved\":\"save.dat\"}"));
        assertEquals("0:{\"saved\":\"save.dat\"}", results.get(0));
        assertTrue(host.isFinishing());
    }

    @Test
    public void cloudRouteCallEndsCleanlyWhenNoAnswerComes() throws Exception {
        OperateActivity host = sendClientFile();
        ShadowActivity.IntentForResult call = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(call.intent, Activity.RESULT_OK, null);
        assertEquals("3:null", results.get(0));

        // cancelled in the vending app
        host = sendClientFile();
        call = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(call.intent, Activity.RESULT_CANCELED, null);
        assertEquals("4:null", results.get(1));
        assertTrue(host.isFinishing());

        // no vending app installed
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host = sendClientFile();
        assertEquals("3:null", results.get(2));
        assertTrue(host.isFinishing());
    }
}
