package com.mivaria.operate.extension.ics;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * The feedback page. The page drives it through {@code feedbackNativeApi}: refresh (the current
 * page again), reload (the page it was opened with) and setTitle (the title bar's text).
 */
public class FeedbackFragment extends HtmlFragment {
    private TitleBar titleBar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = new TitleBar(view.findViewById(Res.id("thee_ope_id_html_title")));
        webView.addJsInterface(new FeedbackJsInterface(), "feedbackNativeApi");
    }

    static void refresh(FeedbackFragment fragment) {
        fragment.webView.reloadUrl(fragment.webView.getUrl());
    }

    static void reload(FeedbackFragment fragment) {
        fragment.webView.reloadUrl(fragment.webView.getEntryUrl());
    }

    static TitleBar getTitleBar(FeedbackFragment fragment) {
        return fragment.titleBar;
    }

    /** The title bar's text. */
    static class TitleBar {
        private final TextView titleView;

        TitleBar(TextView titleView) {
            this.titleView = titleView;
        }

        void title(String title) {
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /** Called by the page (on the web view's thread): each call is posted to the UI thread. */
    public class FeedbackJsInterface {
        @JavascriptInterface
        public void refresh() {
            webView.post(new FeedbackJsRefreshTask(FeedbackFragment.this));
        }

        @JavascriptInterface
        public void reload() {
            webView.post(new FeedbackReloadTask(FeedbackFragment.this));
        }

        @JavascriptInterface
        public void setTitle(String title) {
            webView.post(new FeedbackJsTitleTask(FeedbackFragment.this, title));
        }
    }
}
