package com.mivaria.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.component.webview.AlWebView;

/**
 * A web page shown in an {@link AbsActivity}, opened with {@link #Creator()}. Its navigation
 * decides the title bar: {@link #NAVIGATION_TITLE} a bar with back and the given title,
 * {@link #NAVIGATION_NONE} no bar (the page is full screen), {@link #NAVIGATION_PAGE_TITLE} a bar
 * with back and the page's own title. Back goes back in the page's history, then closes the
 * activity.
 */
public class HtmlFragment extends Fragment {
    public static final int NAVIGATION_TITLE = 0;
    public static final int NAVIGATION_NONE = 1;
    public static final int NAVIGATION_PAGE_TITLE = 2;

    static final String KEY_URL = "HtmlFragment.url";
    static final String KEY_TITLE = "HtmlFragment.title";
    static final String KEY_NAVIGATION = "HtmlFragment.navigation";

    /** The page's web view, set in onViewCreated. */
    protected AlWebView webView;

    /** Opens a page: {@code Creator().clazz(c).url(u).navigation(n).start(activity, a)}. */
    public static Creator Creator() {
        return new Creator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Res.layout("thee_ope_support_html_fragment"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int navigation = args.getInt(KEY_NAVIGATION, NAVIGATION_TITLE);
        webView = view.findViewById(Res.id("thee_webview_parent"));
        // A subclass with a layout of its own may leave out the title bar.
        View titleBar = view.findViewById(Res.id("thee_ope_id_html_title_bar"));
        if (titleBar != null) {
            titleBar.setVisibility(navigation == NAVIGATION_NONE ? View.GONE : View.VISIBLE);
        }
        View back = view.findViewById(Res.id("thee_ope_id_html_back"));
        if (back != null) {
            back.setOnClickListener(v -> onBackPressed());
        }
        final TextView titleView = view.findViewById(Res.id("thee_ope_id_html_title"));
        if (titleView != null) {
            titleView.setText(args.getString(KEY_TITLE));
        }
        if (titleView != null && navigation == NAVIGATION_PAGE_TITLE) {
            webView.setWebChromeClient(new AlWebView.BaseWebChromeClient(webView) {
                @Override
                public void onReceivedTitle(WebView page, String title) {
                    titleView.setText(title);
                }
            });
        }
        webView.loadUrl(args.getString(KEY_URL));
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView.destroy();
    }

    /** Goes back in the page's history, or closes the activity when there is none. */
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * What page to open, how, and in which fragment class (HtmlFragment or a subclass).
     */
    public static class Creator {
        private Class<? extends HtmlFragment> clazz = HtmlFragment.class;
        private final Bundle args = new Bundle();

        Creator() {
        }

        public Creator clazz(Class<? extends HtmlFragment> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Creator url(String url) {
            args.putString(KEY_URL, url);
            return this;
        }

        public Creator title(String title) {
            args.putString(KEY_TITLE, title);
            return this;
        }

        /** A further argument that a subclass reads. */
        public Creator arg(String key, String value) {
            args.putString(key, value);
            return this;
        }

        /** {@link #NAVIGATION_TITLE}, {@link #NAVIGATION_NONE} or {@link #NAVIGATION_PAGE_TITLE}. */
        public Creator navigation(int navigation) {
            args.putInt(KEY_NAVIGATION, navigation);
            return this;
        }

        /** Shows the page in {@code activityClass}, started from {@code activity}. */
        public void start(Activity activity, Class<? extends AbsActivity> activityClass) {
            AbsActivity.Launcher(activity, activityClass)
                    .fragment(clazz)
                    .args(args)
                    .start();
        }
    }
}
