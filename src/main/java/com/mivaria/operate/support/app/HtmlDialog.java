package com.mivaria.operate.support.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A dialog showing a web page in the {@link AlWebView} of its layout (id
 * {@code thee_webview_parent}). When the page fails to load it shows an error view (the layout's
 * own {@code thee_webview_error_view_container}, else {@code thee_webview_error_view} put in the
 * web view's place): a tap on it loads the page again, its close button closes the dialog.
 */
public class HtmlDialog extends AbsDialog {
    /** The page's web view: found in the layout unless a subclass set it before initViews. */
    public AlWebView webView;
    /** The URL the dialog was opened with. */
    protected String pageUrl;
    /** Where the dialog was opened from, as its opener gave it. */
    protected final int fromWhere;
    /** The load-error view; null until the page first fails. */
    protected View errorView;

    public HtmlDialog(Activity activity, String url, int fromWhere, Builder builder) {
        super(activity, builder);
        this.pageUrl = url;
        this.fromWhere = fromWhere;
    }

    /** Finds the web view (unless already set), hooks its load errors and loads the page. */
    @Override
    protected void initViews() {
        if (webView == null) {
            webView = findViewById(Res.id("thee_webview_parent"));
        }
        webView.setOnUrlErrorListener(this::onUrlError);
        webView.loadUrl(pageUrl);
    }

    /** Makes the object available to the page's JavaScript as {@code window.<name>}. */
    public void addJsInterface(Object jsInterface, String name) {
        webView.addJsInterface(jsInterface, name);
    }

    /** Shows the error view in place of the web view. */
    public void onUrlError(String url, String description) {
        if (errorView == null) {
            errorView = findViewById(Res.id("thee_webview_error_view_container"));
            if (errorView == null) {
                ViewGroup parent = (ViewGroup) webView.getParent();
                errorView = LayoutInflater.from(getContext())
                        .inflate(Res.layout("thee_webview_error_view"), parent, false);
                parent.addView(errorView, parent.indexOfChild(webView) + 1, webView.getLayoutParams());
            }
            errorView.setOnClickListener(v -> {
                if (!AlChecker.isNetworkValid()) {
                    return;
                }
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.reloadUrl(pageUrl);
            });
            View close = errorView.findViewById(Res.id("thee_webview_error_view_close"));
            if (close != null) {
                close.setOnClickListener(v -> dismiss());
            }
        }
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }

    /** Frees the web view once the dialog's window is gone. */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.destroy();
        }
    }
}
