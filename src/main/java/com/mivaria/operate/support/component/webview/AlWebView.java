package com.mivaria.operate.support.component.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's web view: a container holding a WebView ({@code thee_native_webview}) and a thin
 * loading bar ({@code thee_smooth_progress_bar}). It loads URLs through the domain recovery
 * ({@link NetworkContext#recovery()}) and calls the page's JavaScript functions.
 */
public class AlWebView extends FrameLayout {
    /** Progress style: the loading bar shows while a page loads. */
    public static final int PROGRESS_BAR = 0;
    /** Progress style: no loading bar. */
    public static final int PROGRESS_NONE = 1;

    /** Told when the main page fails to load. */
    public interface OnUrlErrorListener {
        void onUrlError(String url, String description);
    }

    private final WebView webView;
    private final ProgressBar progressBar;
    private int progressStyle = PROGRESS_BAR;
    private String entryUrl = "";
    private OnUrlErrorListener urlErrorListener;

    public AlWebView(Context context) {
        this(context, null);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(Res.layout("thee_webview_content"), this, true);
        webView = findViewById(Res.id("thee_native_webview"));
        progressBar = findViewById(Res.id("thee_smooth_progress_bar"));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages show images that the SDK downloaded to its files (startup ads, the quit popup).
        settings.setAllowFileAccess(true);
        settings.setUserAgentString(settings.getUserAgentString() + " " + AlContext.options().userAgent());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgress(100);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Called for the main page only (on newer systems through the default of the
                // request-based callback).
                if (urlErrorListener != null) {
                    urlErrorListener.onUrlError(failingUrl, description);
                }
            }
        });
        webView.setWebChromeClient(new BaseWebChromeClient(this));
    }

    /**
     * Calls the page's function {@code method} (a global name such as "fabJsApi.onRecharge") with
     * the arguments as JavaScript values: strings quoted, JSON objects and arrays as literals,
     * numbers and booleans as they are. Callable from any thread.
     */
    public void invokeJsMethod(String method, Object... args) {
        StringBuilder script = new StringBuilder(method).append('(');
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    script.append(',');
                }
                script.append(toJs(args[i]));
            }
        }
        script.append(");");
        String js = script.toString();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js, null);
        } else {
            post(() -> webView.evaluateJavascript(js, null));
        }
    }

    private static String toJs(Object arg) {
        if (arg == null || arg == JSONObject.NULL) {
            return "null";
        }
        if (arg instanceof Number || arg instanceof Boolean || arg instanceof JSONObject || arg instanceof JSONArray) {
            return String.valueOf(arg);
        }
        return JSONObject.quote(String.valueOf(arg));
    }

    /** Makes the page available to JavaScript as {@code window.<name>}. */
    public void addJsInterface(Object jsInterface, String name) {
        webView.addJavascriptInterface(jsInterface, name);
    }

    /** Loads the URL, on the recovered domain when its own domain is known to fail. */
    public void loadUrl(String url) {
        entryUrl = NetworkContext.recovery().lookup(url);
        webView.loadUrl(entryUrl);
    }

    /** Stops what is loading and loads the URL anew (as {@link #loadUrl(String)}). */
    public void reloadUrl(String url) {
        webView.stopLoading();
        loadUrl(url);
    }

    /** The URL last given to {@link #loadUrl}/{@link #reloadUrl}, as it was loaded; "" before. */
    public String getEntryUrl() {
        return entryUrl;
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    /** Removes the WebView from this container and frees it; the view is unusable afterwards. */
    public void destroy() {
        removeView(webView);
        webView.destroy();
    }

    /** Lets the host's background show through the page (transparent container and page). */
    public void setTranslate() {
        setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    /** {@link #PROGRESS_BAR} (the default) or {@link #PROGRESS_NONE}. */
    public void setProgressStyle(int style) {
        progressStyle = style;
        if (style == PROGRESS_NONE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /** Lets pages play audio and video without a tap first. */
    public void setMediaPlaybackRequiresUserGesture() {
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    /** Told when the main page fails to load; replaces the earlier listener. */
    public void setOnUrlErrorListener(OnUrlErrorListener listener) {
        urlErrorListener = listener;
    }

    private void showProgress(int progress) {
        if (progressStyle == PROGRESS_NONE) {
            return;
        }
        progressBar.setProgress(progress);
        progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
    }

    /**
     * The chrome client an AlWebView starts with: it moves the loading bar with the page's
     * progress. Extend it to keep that and handle more.
     */
    public static class BaseWebChromeClient extends WebChromeClient {
        private final AlWebView alWebView;

        public BaseWebChromeClient(AlWebView alWebView) {
            this.alWebView = alWebView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            alWebView.showProgress(newProgress);
        }
    }
}
