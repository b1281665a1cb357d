/*
 * Drives TheeOperate.init and sendRoleInfo against the backend and checks both the callback
 * results and what the backend received. The init callback is turned into "ok:code" strings in the
 * results list, which tests wait on through TestBackend.idleUntil. The backend can be switched
 * down to force the init failure dialog, and can expire tokens to force the token-expired prompt.
 * Outcomes of sendRoleInfo are read from Robolectric's captured log, and request forms from
 * backend.lastForms, keyed by route name.
 */
package com.mivaria.operate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.server.StandInBackend;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: init against the stand-in backend, its failure dialogs, role info and the
 * token-expired prompt, through the SDK's own providers and listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class TheeOperateTest {
    private StandInBackend backend;
    private Activity game;
    /**
     * Filled by the init callback, so an empty list means init has not yet reported.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void init() {
        // The OAID passthrough is expected to surface as the OAID field of the common device
        // parameters.
        TheeOptions options = new TheeOptions.Builder(game).setGameId("g-1").addPassthrough(TheeOptions.KEY_OAID, "oaid-1").build();
        TheeOperate.init(game, options, (ok, code, msg) -> results.add(ok + ":" + code));
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(Res.id(id)).performClick();
    }

    /**
     * The backend's answers set the semConfig flag, the provider keeps the activity passed to
     * init, and the crypt-token request carries the game id as GAME_KEY inside its device JSON.
     */
    @Test
    public void initSucceedsWithTheBackendsAnswers() throws Exception {
        init();
        TestBackend.idleUntil(() -> !results.isEmpty());
        assertEquals("true:0", results.get(0));
        assertTrue(OperateProvider.getInstance().getConfig().semConfig.ttChannelEnabled);
        assertEquals(game, OperateProvider.getInstance().getGameActivity());
        JSONObject device = new JSONObject(backend.lastForms.get("crypt-token").get("device"));
        assertEquals("g-1", device.getString("GAME_KEY"));
        assertEquals("oaid-1", new JSONObject(OperateProvider.getInstance().getCommonParams().get("device")).getString("OAID"));
        // VID is not passed in the options, so its presence shows that init fills it in itself.
        assertTrue(new JSONObject(OperateProvider.getInstance().getCommonParams().get("device")).has("VID"));
    }

    @Test
    public void backendDownShowsRetryThatCompletesInit() throws Exception {
        backend.setDown(true);
        init();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Res.getString(Res.string("thee_network_error_normal")),
                ((TextView) dialog.findViewById(Res.id("thee_ope_id_tv_dialog_message"))).getText().toString());
        // The backend is brought back before the tap, so the retry that tap starts can succeed.
        backend.setDown(false);
        click(dialog, "thee_ope_id_tv_positive");
        // a second tap within five seconds is refused
        click(dialog, "thee_ope_id_tv_positive");
        // The refused second tap only shows a toast; the first retry still runs and completes
        // init.
        assertEquals(Res.getString(Res.string("thee_ope_init_retry_to_much")), ShadowToast.getTextOfLatestToast());
        TestBackend.idleUntil(() -> !results.isEmpty());
        assertEquals("true:0", results.get(0));
        // A successful retry dismisses the failure dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitOnTheInitFailureDialogReportsTheFailureAndCloses() throws Exception {
        backend.setDown(true);
        init();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), "thee_ope_id_tv_negative");
        TestBackend.idleUntil(() -> !results.isEmpty());
        // Choosing exit reports failure through the init callback with code 4 and finishes the
        // game activity.
        assertEquals("false:4", results.get(0));
        assertTrue(game.isFinishing());
    }

    @Test
    public void roleInfoAndTheExpiredTokenPrompt() throws Exception {
        init();
        TestBackend.idleUntil(() -> !results.isEmpty());
        TheeOperate.sendRoleInfo("s1", "一区", "r1", "勇者", "10");
        // logged matches by prefix over every captured log line, so a later success is told apart
        // by the ", ok" suffix and the role level in the form.
        TestBackend.idleUntil(() -> logged("sendRoleInfo: true, 0"));
        assertEquals("r1", backend.lastForms.get("role-info").get("role_id"));

        backend.expireTokens();
        TheeOperate.sendRoleInfo("s1", "一区", "r1", "勇者", "11");
        // An expired token makes the call report false with 401 and raises the prompt dialog.
        TestBackend.idleUntil(() -> logged("sendRoleInfo: false, 401"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        click(prompt, "thee_ope_id_tv_positive");
        TestBackend.idleUntil(() -> !prompt.isShowing());
        // After the prompt's positive button is tapped, the next sendRoleInfo succeeds and sends
        // level 12.
        TheeOperate.sendRoleInfo("s1", "一区", "r1", "勇者", "12");
        TestBackend.idleUntil(() -> logged("sendRoleInfo: true, 0, ok") && "12".equals(backend.lastForms.get("role-info").get("role_level")));

        backend.expireTokens();
        TheeOperate.sendRoleInfo("s1", "一区", "r1", "勇者", "13");
        // A second expiry raises a new dialog, not the one dismissed earlier, so the test waits
        // for a different showing dialog.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), "thee_ope_id_tv_negative");
        // The negative button on that prompt finishes the game activity.
        assertTrue(game.isFinishing());
    }

    /**
     * Scans the whole captured log rather than only new lines, so a message logged earlier in the
     * test still counts.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
