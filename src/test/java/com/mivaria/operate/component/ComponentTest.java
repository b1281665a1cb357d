/*
 * Exercises the SDK's UI components inside a Robolectric activity, advancing the main looper's
 * clock to drive their timed steps. The banner and notch tests depend on elapsed time, so idleFor
 * moves the clock by fixed amounts and each assertion falls between two steps. The picture test
 * uploads an image to the backend with FileUploader and feeds the returned url into
 * FullscreenImgDialog. Other tests fire clicks, spans or layout passes by hand and check the
 * resulting text, listener calls and started intents.
 */
package com.mivaria.operate.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.TestBackend;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.notch.NotchScreenCompat;
import com.mivaria.operate.component.web.FileUploader;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.persist.SdkPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The components as the SDK's dialogs and pages use them: the banner, the fold arrow, the
 * full-screen picture, links in aligned text, the notch probe and the keyboard monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The backend is needed by the picture test, whose upload and image load go through it.
        TestBackend.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs every main-looper task due within the given time, so timed animations and countdowns
     * advance by exactly that amount.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bannerSlidesInCountsDownAndGoes() {
        BannerNotification banner = new BannerNotification(game, "欢迎回来", 3, false);
        banner.show();
        // The banner starts left of the screen and reaches x = 0 after a 300 ms slide-in.
        assertTrue(banner.getLayoutParams().x < 0);
        idleFor(300);
        assertEquals(0, banner.getLayoutParams().x);
        TextView count = banner.getView().findViewById(Res.id("thee_ope_banner_count"));
        // With a countdown of 3 the label reads 3 seconds at first and drops by one each second.
        assertEquals("3秒后关闭", count.getText().toString());
        idleFor(1000);
        assertEquals("2秒后关闭", count.getText().toString());
        idleFor(2000);
        // At 3 s the countdown has ended but the banner is still up.
        assertTrue(banner.visible);
        // one more second to dismissAfter's fade, then the fade itself
        idleFor(1000 + 300);
        assertFalse(banner.visible);
    }

    @Test
    public void countedClosesStopAtThree() {
        // The close counter is preset to 2; two closes with the last argument true leave it at 3,
        // not 4, so it stops there.
        SdkPreference.set("KEY_CLOSE_COUNTER", 2);
        for (int i = 0; i < 2; i++) {
            BannerNotification banner = new BannerNotification(game, "消息", 0, true);
            banner.show();
            banner.getView().findViewById(Res.id("thee_ope_banner_close")).performClick();
            // A tap on the close button hides the banner at once, without waiting for a fade.
            assertFalse(banner.visible);
        }
        assertEquals(3, SdkPreference.get("KEY_CLOSE_COUNTER", 0));
        // without a countdown the banner goes by itself after three seconds
        BannerNotification banner = new BannerNotification(game, "消息", 0, false);
        banner.show();
        // A countdown of 0 gives no label, and the banner goes by itself once 3000 ms pass.
        idleFor(3000);
        assertFalse(banner.visible);
    }

    @Test
    public void foldArrowTogglesItsLabelAndTellsTheListener() {
        FoldUpArrow arrow = new FoldUpArrow(game);
        List<Boolean> changes = new ArrayList<>();
        arrow.setCheckChangeListener((button, checked) -> changes.add(checked));
        // setCheck(false) sets the collapsed label before the click toggles the arrow.
        arrow.setCheck(false);
        assertEquals("展开", arrow.label.getText().toString());
        arrow.performClick();
        assertTrue(arrow.checkBox.isChecked());
        assertEquals("收起", arrow.label.getText().toString());
        // The listener's latest call carries the new checked state, true after the click.
        assertEquals(true, changes.get(changes.size() - 1));
    }

    @Test
    public void fullscreenPictureLoadsAndATapClosesIt() throws Exception {
        File png = new File(game.getCacheDir(), "pic.png");
        // Writes the embedded image bytes to a cache file so there is a real file to upload.
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(android.util.Base64.decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
        }
        List<String> answers = new ArrayList<>();
        // The upload answer is a JSON string whose result.url points at the stored image.
        new FileUploader().upload(png.getAbsolutePath(), "png", "game-client-1", "secret", (ok, json) -> answers.add(json));
        TestBackend.idleUntil(() -> !answers.isEmpty());
        String url = new JSONObject(answers.get(0)).getJSONObject("result").getString("url");

        FullscreenImgDialog dialog = new FullscreenImgDialog(game, "https://page.example/help", url);
        dialog.show();
        // Loading is asynchronous, so the test waits until the image view holds a decoded bitmap.
        TestBackend.idleUntil(() -> dialog.imageView.getDrawable() instanceof BitmapDrawable);
        // A tap anywhere on the picture dismisses the dialog.
        dialog.imageView.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLabelInAlignedTextOpensItsPage() {
        AlignTextView text = new AlignTextView(game);
        // The anchor tag is removed from the shown text, and its label text stays behind as one
        // clickable span.
        text.setAlignText("登录即同意<a href=\"https://page.example/agreement\">《用户协议》</a>",
                Res.color("thee_ope_fold_label"), 3, 12);
        text.setOnALabelClick(result -> ALabelSupport.open(game, result.data()));
        assertEquals("登录即同意《用户协议》", text.getText().toString());
        ClickableSpan[] labels = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, labels.length);
        // Clicking the span calls the setOnALabelClick listener with the link, and
        // ALabelSupport.open turns it into a started activity.
        labels[0].onClick(text);

        Intent started = shadowOf(game).getNextStartedActivity();
        // The page opens in OperateActivity, which is told by extras to host HtmlFragment with the
        // link as its url argument.
        assertEquals(OperateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HtmlFragment.class.getName(), started.getStringExtra("AbsActivity.fragment"));
        assertEquals("https://page.example/agreement",
                started.getBundleExtra("AbsActivity.args").getString("HtmlFragment.url"));
    }

    @Test
    public void notchProbeRunsOnlyWhenTheGameAsksForIt() {
        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").build(), (ok, code, msg) -> { });
        NotchScreenCompat.adapt(game);
        // Without compatNotch the adapt call shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        TheeOperate.init(game, new TheeOptions.Builder(game).setGameId("g-1").compatNotch(true).build(), (ok, code, msg) -> { });
        NotchScreenCompat.adapt(game);
        // With compatNotch(true) the window is set to draw into the short-edge cutout area, and a
        // probe dialog is shown to measure it.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertNotNull(ShadowDialog.getLatestDialog());
        idleFor(1000);
        // the invisible probe is gone; this screen has no cutout
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // This screen has no cutout, so the probe finds no notch and measures a height of 0.
        assertFalse(NotchScreenCompat.hasNotch());
        assertEquals(0, NotchScreenCompat.getMeasuredNotchHeight());
    }

    @Test
    public void keyboardMonitorTellsWhenTheVisibleHeightShrinksAndGrows() {
        // a window not on screen measures the display, whose height the keyboard takes from
        Window window = new Dialog(game).getWindow();
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        List<String> changes = new ArrayList<>();
        // Built on a window whose decor view has a tree observer, to which bind attaches its
        // global layout listener.
        KeyboardMonitor monitor = new KeyboardMonitor(window, KeyboardMonitor.DISPLAY_MODE_PORTRAIT);
        monitor.bind((visible, h) -> changes.add(visible + ":" + h));
        ViewTreeObserver observer = window.getDecorView().getViewTreeObserver();
        // The first layout pass records the baseline height and reports nothing.
        observer.dispatchOnGlobalLayout();
        shadowOf(display).setHeight(height - 100);
        observer.dispatchOnGlobalLayout();
        // A drop of 800 px is reported as shown with height 800.
        shadowOf(display).setHeight(height - 800);
        observer.dispatchOnGlobalLayout();
        // Returning to the baseline reports hidden, still with height 800.
        shadowOf(display).setHeight(height);
        observer.dispatchOnGlobalLayout();
        // 100 px is no keyboard; the baseline stays until one is seen
        assertEquals("[true:800, false:800]", changes.toString());
        // release detaches the listener, so the later 800 px drop is not reported and the list
        // stays at two entries.
        monitor.release();
        shadowOf(display).setHeight(height - 800);
        observer.dispatchOnGlobalLayout();
        assertEquals(2, changes.size());
    }
}
