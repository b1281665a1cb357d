/*
 * Shows the user center as a full-width web page dialog and keeps it wired to the app while it is
 * on screen. show registers a login observer, activity lifecycle callbacks, a close receiver, a
 * network state observer and a display listener. It also adds the chat message listener when IM is
 * enabled and starts a keyboard monitor. dismiss removes each of these and calls dismissFor on the
 * FAB controller. initViews installs the JavaScript bridges, the loading placeholder and back key
 * handling. The back key goes to the page while isAtEntryUrl holds and otherwise closes the
 * dialog.
 */
package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.component.web.KeyboardMonitor;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.im.ChatJsInterface;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.spi.OnMessageReceiverListener;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.ApiRecharge;
import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.HtmlDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.webview.AlWebView;
import com.mivaria.operate.support.network.NetworkContext;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class UserCenterDialog extends HtmlDialog implements Observer {

    /**
     * Host activity; registrations go through it, and onActivityResumed reacts only to it.
     */
    public Activity activity;
    public KeyboardMonitor keyboardMonitor;
    public BasicJsInterface basicJsInterface;
    /**
     * Last keyboard display mode other than auto, saved on pause and used to rebuild the monitor
     * on resume.
     */
    public int displayMode;
    public BroadcastReceiver receiver;
    /**
     * True once initViews has set up the page and false after a URL error; isAtEntryUrl requires
     * it.
     */
    public boolean pageReady;
    public ChatJsInterface chatJsInterface;
    public UserCenterNewHandler.CustomDisplayListener displayListener;
    public AnimationDrawable loadingAnimation;
    /**
     * One-shot flag: the first progress callback shows the placeholder and clears it.
     */
    public boolean needsReset = true;
    /** Hands the chat's pushed messages to the page; added on show, removed on dismiss. */
    public final OnMessageReceiverListener messageListener = new OnMessageReceiverListener() {
        @Override
        public void onMessageReceived(List<PushResult> list) {
            // chatJsInterface exists only when IM was enabled in initViews; without it, pushed
            // messages are dropped.
            if (chatJsInterface != null) {
                for (PushResult result : list) {
                    chatJsInterface.onMessageReceived(result.getMessage());
                }
            }
        }
    };
    /**
     * Registered on the application while the dialog shows (show to dismiss). It releases the
     * keyboard monitor on any pause and rebuilds it only when the host activity resumes.
     */
    public final ActivityLifecycle lifecycleCallbacks = new ActivityLifecycle() {

        @Override
        public void onActivityPaused(Activity pausedActivity) {
            super.onActivityPaused(pausedActivity);
            if (keyboardMonitor != null) {
                int mode = keyboardMonitor.getDisplayMode();
                // An auto mode does not overwrite the saved one, so resume restores the last
                // explicit mode.
                if (mode != KeyboardMonitor.DISPLAY_MODE_AUTO) {
                    displayMode = mode;
                }
                keyboardMonitor.release();
                // Nulled so that dismiss does not release the same monitor a second time.
                keyboardMonitor = null;
            }
            AlLog.v("[FAB] onActivityPaused: %s, %s", pausedActivity.getClass().getName(), displayMode);
        }

        @Override
        public void onActivityResumed(Activity resumedActivity) {
            super.onActivityResumed(resumedActivity);
            Window window = getWindow();
            if (window != null && resumedActivity == activity) {
                UserCenterNewHandler.adjustNotch(window);
                keyboardMonitor = new KeyboardMonitor(window, displayMode);
                keyboardMonitor.bind(basicJsInterface);
            }
            AlLog.v("[FAB] onActivityResumed: %s", resumedActivity.getClass().getName());
        }
    };

    /**
     * Builds a full-width, cancelable dialog from the user center layout, transition and theme;
     * the host activity is kept for the registrations made in show.
     */
    public UserCenterDialog(Activity hostActivity, String entryUrl) {
        super(hostActivity,
                entryUrl,
                2,
                new AbsDialog.Builder()
                        .layout(Res.layout("thee_ope_uc_dialog"))
                        .width(ViewGroup.LayoutParams.MATCH_PARENT)
                        .transition(Res.style("thee.Operate.Anim.New.UserCenterDialog"))
                        .theme(Res.style("thee.Operate.UserCenterDialog.Theme"))
                        .cancelable(true));
        activity = hostActivity;
    }

    /**
     * Undoes each registration made in show and stops the loading animation. The unregistering
     * starts before super.dismiss, and the network, display and keyboard cleanup follows it.
     */
    @Override
    public void dismiss() {
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
        OperateProvider.getInstance().unregisterObserver(this);
        OperateProvider.getInstance().getImService().removeMessageListener(messageListener);
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        UserCenterNewHandler.unregisterCloseReceiver(activity, receiver);
        super.dismiss();
        NetworkChange.unregister(activity);
        UserCenterNewHandler.unregisterDisplayListener(activity, displayListener);
        if (keyboardMonitor != null) {
            keyboardMonitor.release();
        }
        // Same FAB call as the back key path in onKeyDown, so both ways of closing end the user
        // center FAB.
        OperateProvider.getInstance().getFabController().dismissFor(FabController.ShowSource.USER_CENTER);
    }

    /**
     * super.show runs first, so the dialog is created and visible before it is laid out and its
     * window adjusted.
     */
    @Override
    public void show() {
        super.show();
        UserCenterNewHandler.layoutDialog(this);
        OperateProvider.getInstance().registerObserver(this);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        receiver = UserCenterNewHandler.registerCloseReceiver(activity, this);
        // Network state changes reach the page as fabJsApi.networkChange with the state string.
        NetworkChange.register(activity, new NetworkChange.NetStateChangeObserver() {
            @Override
            public void onNetStateChange(String state) {
                if (webView != null) {
                    webView.invokeJsMethod("fabJsApi.networkChange", state);
                }
            }

        });

        UserCenterNewHandler.adjustNotch(getWindow());
        // The listener is kept in displayListener so dismiss can unregister it. Each display
        // change redoes the notch adjustment while the activity is valid, then calls adjustWindow.
        UserCenterNewHandler.registerDisplayListener(activity, displayListener = new UserCenterNewHandler.CustomDisplayListener() {
            @Override
            public void onDisplayChanged(int displayId) {
                super.onDisplayChanged(displayId);
                if (AlChecker.isActivityValid(activity)) {
                   UserCenterNewHandler.adjustNotch(getWindow());
                }
                adjustWindow();
            }

        });

        // A pending payment success is reported to the page once; clearing the flag keeps the next
        // show from reporting it again.
        if (webView != null && ApiRecharge.getInstance().isPaySuccess()) {
            webView.invokeJsMethod("fabJsApi.onRecharge");
            ApiRecharge.getInstance().clearPaySuccess();
        }

        if (OperateProvider.getInstance().getConfig().im.isEnabled()) {
            // One listener per dialog, removed again in dismiss, so each message reaches the page once.
            OperateProvider.getInstance().getImService().addMessageListener(messageListener);
        }
        AlLog.v("[FAB] on Dialog show");
        // Started last; the monitor binds basicJsInterface, which initViews assigns.
        startKeyboardMonitor();
    }

    /**
     * Sets up the web view. It adds the bridges basicNativeApi, fabNativeApi, ssbq_chat when IM is
     * enabled, and one named by the native implementation itself. It then installs the progress
     * placeholder, the back key listener and the loading animation.
     */
    @Override
    public void initViews() {
        super.initViews();
        webView.setTranslate();
        basicJsInterface = new BasicJsInterface(activity, webView);
        webView.addJsInterface(basicJsInterface,"basicNativeApi");
        if (OperateProvider.getInstance().getConfig().im.isEnabled()) {
            chatJsInterface = new ChatJsInterface(webView);
            webView.addJsInterface(chatJsInterface, "ssbq_chat");
        }

        Window window = getWindow();
        if (window != null) {
            // fabNativeApi needs the decor view, so it is added only when a window exists.
            webView.addJsInterface(new UserCenterJsInterface(activity, webView, window.getDecorView()), "fabNativeApi");
        }

        final IOperateNative operateNative = OperateProvider.getInstance().getDLLHelper().newImplNative(webView);
        webView.addJsInterface(operateNative, operateNative.name());

        webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView) {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the first progress event shows the placeholder; later events do nothing
                // while needsReset stays false.
                if (needsReset) {
                    UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                    needsReset = false;
                }
            }
        });
        webView.setMediaPlaybackRequiresUserGesture();
        pageReady = true;
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Dialog dispatch offers keys to this listener before onKeyDown. Consuming the
                // back down event here while at the entry URL keeps onKeyDown from seeing it;
                // returning false passes it on.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AlLog.v("### intercept back key pressed event");
                    if (isAtEntryUrl()) {
                        webView.invokeJsMethod("fabJsApi.onBackKeyEvent");
                        AlLog.v("### consume this event on js/html this time");
                        return true;
                    }
                }
                return false;
            }
        });

        ImageView iv = findViewById(Res.id("thee_ope_id_placeholder_loading_iv"));
        iv.setBackgroundResource(Res.drawable("thee_ope_uc_loading_animation_list"));
        // The cast requires the resource to be an AnimationDrawable; dismiss stops the animation
        // started here.
        loadingAnimation = (AnimationDrawable) iv.getBackground();
        loadingAnimation.start();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getWindow() != null) {
            adjustWindow();
        }
    }

    /**
     * At the entry URL, back goes to the page's fabJsApi.onBackPressed. Elsewhere it cancels the
     * dialog and ends the user center FAB. Returning true marks the key as handled either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isAtEntryUrl()) {
                webView.invokeJsMethod("fabJsApi.onBackPressed");
            } else {
                cancel();
                OperateProvider.getInstance().getFabController().dismissFor(FabController.ShowSource.USER_CENTER);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The web view is resumed and paused along with the dialog's start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
    }

    /**
     * Empty override, so the parent's detach handling is not run.
     */
    @Override
    public void onDetachedFromWindow() {
    }

    /**
     * Observer callback from OperateProvider. Any login status change closes the user center, and
     * only onLogin first tells the page through fabJsApi.onUserChange.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserProvider.LoginStatus) {
            UserProvider.LoginStatus loginStatus = (UserProvider.LoginStatus) arg;
            if (webView != null && loginStatus == UserProvider.LoginStatus.onLogin) {
                webView.invokeJsMethod("fabJsApi.onUserChange");
            }
            UserCenterNewHandler.dismissUserCenter(activity);
        }
    }

    public void setPageReady(boolean pageReady) {
        this.pageReady = pageReady;
    }

    /**
     * Swaps the web view and placeholder for the error container. pageReady turns false, so
     * isAtEntryUrl fails and the back key closes the dialog instead of going to the page.
     */
    @Override
    public void onUrlError(String originalUrl, String url) {
        super.onUrlError(originalUrl, url);
        final View error = findViewById(Res.id("thee_ope_id_container"));
        error.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        UserCenterNewHandler.setPlaceholderVisibility(this, View.GONE);
        pageReady = false;
        // Retry does nothing while offline. Otherwise it restores the placeholder and web view,
        // hides the error view and reloads pageUrl; the container holds the web view and stays.
        errorView.findViewById(Res.id("thee_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AlChecker.isNetworkValid()) {
                    return;
                }
                UserCenterNewHandler.setPlaceholderVisibility(UserCenterDialog.this, View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                webView.reloadUrl(pageUrl);
            }
        });
    }

    /**
     * In landscape, once focus returns, the web view width is reset to MATCH_PARENT. This is
     * posted so it runs after the current UI thread callback, and the cast needs a RelativeLayout
     * parent.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        adjustWindow();
        if (hasFocus && TheeOperate.getOptions() != null && !TheeOperate.getOptions().isPortrait()) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams dialogParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    dialogParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    webView.setLayoutParams(dialogParams);
                }
            });
        }
    }

    /**
     * Loads about:blank on the UI thread, so callers on other threads can use it; a null web view
     * is skipped.
     */
    public void clearPage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }
            }
        });
    }

    /**
     * Creates the monitor on the dialog window and binds it to basicJsInterface; with no window,
     * nothing starts.
     */
    public final void startKeyboardMonitor() {
        if (getWindow() != null) {
            // The first monitor starts in the auto mode. Resume rebuilds it with the saved displayMode.
            keyboardMonitor = new KeyboardMonitor(getWindow(), KeyboardMonitor.DISPLAY_MODE_AUTO);
            keyboardMonitor.bind(basicJsInterface);
        }
    }

    /**
     * Virtual navigation is hidden only when options exist and are not portrait; the immersive
     * window setup is applied in every case.
     */
    public final void adjustWindow() {
        TheeOptions options = TheeOperate.getOptions();
        if (options != null && !options.isPortrait() ) {
            ActivityExt.hideVirtualNavigation(getWindow());
        }
        UserCenterNewHandler.applyImmersiveWindow(getWindow());
    }

    /**
     * Maps pageUrl through the recovery lookup and compares the result with the web view's entry
     * URL; both must match and pageReady must be true. Example: after onUrlError, pageReady is
     * false, so this returns false even when the URLs match. A null web view also gives false.
     */
    public boolean isAtEntryUrl() {
        if (webView == null) {
            return false;
        }

        String bkUrl = NetworkContext.recovery().lookup(pageUrl);
        String prevUrl = webView.getEntryUrl();
        AlLog.v("******: bkUrl: %s, prevUrl: %s", bkUrl, prevUrl);
        return prevUrl.equals(bkUrl) && pageReady;
    }

}
