/*
 * Shows the ads queued in Startup.startupList one at a time, always the head at index 0. A GIF is
 * rendered in the WebView from generated HTML that points at its local file, and a PNG in the
 * ImageView from the bitmap that imageLoader cached under its URL. Each display records the id for
 * buildDisplayedIds and fills the exit-pop event attributes. The close button, unloadable content
 * and focus loss after a launch all call showNextOrDismiss, which drops the head and shows the
 * next ad, or clears the list and posts a dismiss. A touch on the content launches the ad's
 * action, and the shown flag tells Startup's dismiss listener whether to fall back to coupons.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.action.FromPathBuilder;
import com.mivaria.operate.action.OperateActionImpl;
import com.mivaria.operate.report.EventId;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class StartupDialog extends HtmlDialog {
    /**
     * Time of the last touch that isDebounced accepted; it starts at 0, so the first touch passes.
     */
    private long lastClickTime;
    /**
     * True from a launch by touch until the next advance; onWindowFocusChanged advances only while
     * it is set.
     */
    private boolean awaitingReturn;
    /**
     * Read through isShown by Startup's dismiss listener; it is true only when the last launch was
     * an "sdk" action.
     */
    private boolean shown;

    public StartupDialog(Activity activity, String protocol, int fromWhere, AbsDialog.Builder builder) {
        super(activity, protocol, fromWhere, builder);
        setOwnerActivity(activity);
    }
    private void showContent(String uri) {
        // An empty path, a GIF without a non-empty local file, or a PNG the loader has no bitmap
        // for each skips to the next ad; both display branches read the head again, so uri must be
        // the head's localPath.
        if (TextUtils.isEmpty(uri)) {
            showNextOrDismiss();
        } else if (uri.endsWith(Startup.GIF_SUFFIX) && new File(uri).exists() && new File(uri).length() > 0) {
            OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
            model.parse(Startup.startupList.get(0).enter);
            recordDisplayed(Startup.startupList.get(0).id);
            EventId.EventAttribute.exitPopId = Startup.startupList.get(0).id;
            EventId.EventAttribute.exitPopTitle = Startup.startupList.get(0).title;
            EventId.EventAttribute.exitPopJumpTo = Startup.startupList.get(0).jumpTo;
            // Action types "app" and "box" are reported as jumps to the vending target, and every
            // other type as an inner jump.
            switch (model.actionType){
                case "app":
                case "box":
                    EventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                    break;
                default:
                    EventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
            }
            EventReport.reportStartupShow(Startup.isTokenModeActive());
            webView.setVisibility(View.VISIBLE);
            webView.setTranslate();
            webView.findViewById(Res.id("thee_smooth_progress_bar")).setVisibility(View.GONE);
            ((WebView) webView.findViewById(Res.id("thee_native_webview"))).loadDataWithBaseURL(null, buildHtml("file://" + uri), null, null, null);
            // Only one of the WebView and the ImageView stays visible, and setupViews attaches the
            // touch handler to that one.
            findViewById(Res.id("thee_ope_special_shaped_iv_pic")).setVisibility(View.GONE);
            setupViews(Res.id("thee_native_webview"));
        } else if (uri.endsWith(Startup.PNG_SUFFIX) && Startup.imageLoader.getBitmap(uri) != null) {
            OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
            model.parse(Startup.startupList.get(0).enter);
            recordDisplayed(Startup.startupList.get(0).id);
            EventId.EventAttribute.exitPopId = Startup.startupList.get(0).id;
            EventId.EventAttribute.exitPopTitle = Startup.startupList.get(0).title;
            EventId.EventAttribute.exitPopJumpTo = Startup.startupList.get(0).jumpTo;
            switch (model.actionType){
                case "app":
                case "box":
                    EventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                    break;
                default:
                    EventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
            }
            EventReport.reportStartupShow(Startup.isTokenModeActive());
            webView.setVisibility(View.GONE);
            ImageView imageView = findViewById(Res.id("thee_ope_special_shaped_iv_pic"));
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(Startup.imageLoader.getBitmap(uri));
            setupViews(Res.id("thee_ope_special_shaped_iv_pic"));
        } else {
            showNextOrDismiss();
        }
    }

    @Override
    public void onUrlError(String msg, String code) {
    }

    // stores "id:timestamp" so the id is reported as displayed
    private void recordDisplayed(String id) {
        // Adds to a copy of the stored set and writes it back; showing the same id again adds a
        // second entry with a new time, such as "7:1000" and "7:5000", so buildDisplayedIds may
        // list 7 twice.
        Set<String> originalSet = SdkPreference.instance().getStringSet(Startup.displayedSetKey, new HashSet<>());
        Set<String> newSet = new HashSet<>(originalSet);
        long now = System.currentTimeMillis();
        newSet.add(id + ":" + now);
        SdkPreference.instance().putStringSet(Startup.displayedSetKey, newSet).apply();
    }

    private boolean isDebounced() {
        long currentTime = System.currentTimeMillis();
        // Touches within 1000 ms of the last accepted one are ignored without moving
        // lastClickTime: after a touch accepted at 5000, a touch at 5600 is ignored and one at
        // 6100 is accepted.
        if (currentTime - lastClickTime < 1000) {
            return true;
        } else {
            this.lastClickTime = currentTime;
            return false;
        }
    }

    private void showNextOrDismiss() {
        // Cleared first so that later focus losses do not advance again.
        awaitingReturn = false;
        // With more ads, the head is dropped and the next one shown; if that one cannot load,
        // showContent calls back here, so unloadable ads are skipped in turn.
        if (Startup.startupList.size() > 1) {
            Startup.startupList.remove(0);
            showContent(Startup.startupList.get(0).localPath);
        } else {
            // Clearing before the posted dismiss lets Startup's dismiss listener see an empty list
            // and fall back; the dismiss runs on a later main-loop turn instead of inside the
            // current callback.
            Startup.startupList.clear();
            new Handler(Looper.getMainLooper()).post(new DismissTask(this));
        }
    }

    private void setupViews(int contentViewId) {
        setViewVisible(Res.id("thee_ope_special_shaped_iv_close"), true);
        setOnClick(Res.id("thee_ope_special_shaped_iv_close"), view -> {
            // Closing counts as no jump, so shown is reset before advancing.
            shown = false;
            showNextOrDismiss();
        });
        findViewById(contentViewId).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN acts, and false is always returned, so the touch is never
                // consumed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // With an empty list this only clears and posts another dismiss.
                    if (Startup.startupList.size() == 0) {
                        showNextOrDismiss();
                        return false;
                    } else {
                        EventId.EventAttribute.downloadPopSource = Res.getString(Res.string(Startup.isTokenModeActive() ? "thee_ope_event_id_vending_app_download_pop_target_dialog" : "thee_ope_event_id_vending_app_download_pop_start_up_dialog"));
                    }
                    // A logged-out user gets the ad skipped and a login toast instead of a launch;
                    // the debounce below applies only to logged-in touches.
                    if (!ApiAccount.isLoggedIn()) {
                        showNextOrDismiss();
                        ActivityExt.toast(Res.string("thee_ope_account_startup_please_login"));
                        return false;
                    }
                    if (isDebounced()) {
                        return false;
                    }
                    OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                    model.parse(Startup.startupList.get(0).enter);
                    try {
                        // Makes sure extra and extra.data exist in the parsed action args before
                        // the trace is added to extra; a JSON error is only printed and the launch
                        // still happens.
                        JSONObject extra = model.actionArgs.optJSONObject("extra");
                        if (extra == null) {
                            extra = new JSONObject();
                            model.actionArgs.put("extra", extra);
                        }
                        JSONObject data = extra.optJSONObject("data");
                        if (data == null) {
                            data = new JSONObject();
                            extra.put("data", data);
                        }
                        extra.put("intent_external_trace", new FromPathBuilder().append(Res.getString(Res.string("thee_ope_vending_app_from_startup_ad"))).build());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OperateActionImpl.launchWithModel(getOwnerActivity(), model);
                    // The launched screen then takes focus away, and onWindowFocusChanged advances
                    // to the next ad.
                    awaitingReturn = true;
                    // Only an "sdk" action keeps shown true, which stops Startup's dismiss
                    // listener from clearing the list and falling back.
                    shown = "sdk".equals(model.actionType);
                    switch (model.actionType){
                        case "app":
                        case "box":
                            EventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_to_vending"));
                            break;
                        default:
                            EventId.EventAttribute.exitPopJump = Res.getString(Res.string("thee_ope_event_id_exit_pop_jump_inner"));
                    }
                    EventReport.reportStartupClick(Startup.isTokenModeActive());
                }
                return false;
            }
        });
    }

    @Override
    public void setupWindow() {
        super.setupWindow();
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Forces a full-height window after the base window setup.
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // Requires a non-empty list; showDialog builds the dialog only when a head ad exists.
        showContent(Startup.startupList.get(0).localPath);
    }

    private String buildHtml(String localImagePath) {
        return "<!DOCTYPE html>" +
                "<html><head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title></head><body>" +
                "    <img src=\"" + localImagePath + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body></html>";
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus losses without a pending launch are ignored.
        if (!hasFocus && awaitingReturn) {
            showNextOrDismiss();
        }
    }

    public boolean isShown() {
        return shown;
    }

    /** Dismisses the dialog; showNextOrDismiss posts it to the main looper. */
    static final class DismissTask implements Runnable {
        public final StartupDialog dialog;

        public DismissTask(StartupDialog startupDialog) {
            this.dialog = startupDialog;
        }

        @Override
        public void run() {
            this.dialog.dismiss();
        }
    }
}
