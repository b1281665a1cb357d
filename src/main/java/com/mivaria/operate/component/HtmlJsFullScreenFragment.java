package com.mivaria.operate.component;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.web.BasicJsInterface;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A full-screen web page with the {@code basicNativeApi} bridge; the page's dismiss closes it.
 */
public class HtmlJsFullScreenFragment extends HtmlFullScreenFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Added before the page loads, so that the first page has it.
        AlWebView page = view.findViewById(Res.id("thee_webview_parent"));
        page.addJsInterface(new BasicJsInterface(getActivity(), page) {
            @Override
            @JavascriptInterface
            public void dismiss() {
                activity.runOnUiThread(activity::finish);
            }
        }, BasicJsInterface.exposedName);
        super.onViewCreated(view, savedInstanceState);
    }
}
