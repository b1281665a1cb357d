/*
 * Bridges a chat web page and native code: the page calls the @JavascriptInterface methods to
 * register JavaScript function names per event, pick photos, upload files and open a companion
 * fragment. Native events such as incoming messages, keyboard changes and the companion's
 * dismissal are pushed back by calling those registered names through the AlWebView. Handler names
 * live in one static synchronized map, so every instance sees the latest registration for each
 * event key. One-shot callbacks carry their function names in small listener objects handed to
 * MediaChooser, the uploader or ImCompanionFragment.
 */
package com.mivaria.operate.im;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.component.web.AbsFileUploader;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.component.web.MediaChooser;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatJsInterface implements KeyboardMonitor.OnChangedListener {

    public static final String CHAT_PAGE_TAG = "ssbq_chat";
    /**
     * Event keys under which the page registers its handlers through registerEvent; the page must
     * pass these exact strings for the native side to find them.
     */
    public static final String MESSAGE_EVENT = "chat_msg_event";
    public static final String ROTATE_EVENT = "chat_rotate_event";
    public static final String KEYBOARD_EVENT = "chat_keyboard_event";

    public final AlWebView webView;
    /**
     * Static, so shared by all instances: maps an event key to a JavaScript function name, and a
     * later registration for the same key replaces the earlier one. Synchronized because
     * JavascriptInterface calls arrive on a WebView thread rather than the UI thread, while the
     * native fire methods read the map from their own callers.
     */
    public static final Map<String, String> handlers = Collections.synchronizedMap(new HashMap<>());

    public ChatJsInterface(AlWebView webView) {
        this.webView = webView;

    }

    /**
     * Called when the companion fragment is dismissed; the handler is invoked with no arguments,
     * and nothing is sent when no handler or an empty one is registered.
     */
    public void fireRotateEvent() {
        String handler = handlers.get(ROTATE_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' back from portrait", ROTATE_EVENT, handler);
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler);
        }
    }

    @Override
    public void onKeyboardChanged(boolean visible, int height) {
        String handler = handlers.get(KEYBOARD_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive keyboard changed: %s, %s",
                KEYBOARD_EVENT, handler, visible, height);
        if (handler != null) {
            // Sends the page one JSON object, for example
            // {"keyboardVisible":true,"keyboardHeight":840}; a JSONException is swallowed, so the
            // page simply gets no call.
            JSONStringer json = new JSONStringer();
            try {
                json.object().key("keyboardVisible").value(visible)
                        .key("keyboardHeight").value(height)
                        .endObject();
                webView.invokeJsMethod(handler, json.toString());
            } catch (JSONException ignored) {
            }
        }
    }

    @JavascriptInterface
    public void openPhotoAlbum(String arg) {
        try {
            JSONObject json = new JSONObject(arg);
            int maxPhotoCount = json.optInt("photoMaxNum", 1);
            final String successFuncName = json.optString("successFuncName");

            AbsActivity.Launcher(OperateProvider.getInstance().getCurrentActivity(), OperateActivity.class)
                    .fragment(MediaChooser.class)
                    .arg("MediaChooser.KEY_MAX_NUM_CHOSEN", maxPhotoCount)
                    .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                    .start();

            // MediaChooser reports through a static listener, so each call replaces the previous
            // one; the chosen result goes to the success function, and with an empty name the
            // result is dropped.
            MediaChooser.onChosenListener = new PhotoChosenListener(this, successFuncName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void registerEvent(String event, String handler) {
        AlLog.v("[IMM] ======>>>>>> register event and handler: %s, %s", event, handler);
        handlers.put(event, handler);
    }

    @JavascriptInterface
    public void toggleRotate(String arg) {
        final Activity activity = OperateProvider.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new CompanionOpener(this, activity, arg));
        }
    }

    public final void onCompanionDismissed() {
        this.fireRotateEvent();
    }

    /**
     * Forwards the raw message string unchanged as the handler's single argument, and only when a
     * non-empty handler is registered.
     */
    public void onMessageReceived(String data) {
        String handler = handlers.get(MESSAGE_EVENT);
        AlLog.v("[IMM] ========>>>>>>> '%s(%s)' receive message: %s", MESSAGE_EVENT, handler, data);
        if (!TextUtils.isEmpty(handler)) {
            webView.invokeJsMethod(handler, data);
        }
    }

    @JavascriptInterface
    public void uploadFile(String json) {
        try {
            JSONObject argJson = new JSONObject(json);
            final String filePath = argJson.optString("filePath");
            String ext = argJson.optString("ext");
            final String successFuncName = argJson.optString("successFuncName");
            final String failFuncName = argJson.optString("failFuncName");
            FileUploader uploader = new FileUploader();
            uploader.upload(filePath, ext, new UploadResultListener(this, successFuncName, failFuncName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final class PhotoChosenListener implements MediaChooser.OnChosenListener {
        public final ChatJsInterface chatJsInterface;
        public final String successFuncName;

        public PhotoChosenListener(final ChatJsInterface chatJsInterface, final String successFuncName) {
            this.chatJsInterface = chatJsInterface;
            this.successFuncName = successFuncName;
        }

        @Override
        public void onChosen(final String chosen) {
            if (!TextUtils.isEmpty(this.successFuncName)) {
                this.chatJsInterface.webView.invokeJsMethod(this.successFuncName, chosen);
            }
        }
    }

    private static final class UploadResultListener implements AbsFileUploader.Listener {
        public final ChatJsInterface chatJsInterface;
        public final String successFuncName;
        public final String failFuncName;

        public UploadResultListener(final ChatJsInterface chatJsInterface, final String successFuncName,
                final String failFuncName) {
            this.chatJsInterface = chatJsInterface;
            this.successFuncName = successFuncName;
            this.failFuncName = failFuncName;
        }

        @Override
        public void onResult(final boolean success, final String json) {
            if (success) {
                this.chatJsInterface.webView.invokeJsMethod(this.successFuncName, json);
                return;
            }
            this.chatJsInterface.webView.invokeJsMethod(this.failFuncName, json);
        }
    }

    private static final class CompanionOpener implements Runnable {
        public final ChatJsInterface chatJsInterface;
        public final Activity activity;
        public final String arg;

        public CompanionOpener(final ChatJsInterface chatJsInterface, final Activity activity,
                final String arg) {
            this.chatJsInterface = chatJsInterface;
            this.activity = activity;
            this.arg = arg;
        }

        @Override
        public void run() {
            // The dismiss listener is a static field of ImCompanionFragment and is set after show;
            // on dismissal it calls onCompanionDismissed, which fires the rotate event back to the
            // page.
            ImCompanionFragment.show(this.activity, this.arg);
            ImCompanionFragment.dismissListener = new ImCompanionFragment.DismissListener() {
                public void onDismiss() {
                    CompanionOpener.this.chatJsInterface.onCompanionDismissed();
                }
            };
        }
    }
}
