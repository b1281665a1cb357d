package com.mivaria.operate.component.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.component.webview.AlWebView;

class GeneralHtmlFragment$2 extends BasicJsInterface {

    public final GeneralHtmlFragment fragment;

    public GeneralHtmlFragment$2(GeneralHtmlFragment ghf, Activity activity, AlWebView webView) {
        super(activity, webView);
        fragment = ghf;
    }

    @Override
    @JavascriptInterface
    public void dismiss() {
        AlLog.v("[FAB] #### onBackPressed");
        GeneralHtmlFragment.close(fragment);
    }
}
