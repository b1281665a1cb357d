package com.mivaria.operate.component.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;
import com.mivaria.operate.support.component.webview.AlWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The general web container: a page with the {@code basicNativeApi} bridge, shown over the game in
 * a translucent OperateActivity, as the JSON given to {@link #show} says:
 * <ul>
 * <li>"url": the page;</li>
 * <li>"orientation": "portrait" or "landscape" to turn the screen (else as it is);</li>
 * <li>"width", "height": the page's share of the screen (0..1, default 1), centred;</li>
 * <li>"adjustResize": true to lift the page above the keyboard; else the page hears
 * e_keyboard_changed when it registered it;</li>
 * <li>"outsideClose": true to close on a tap beside the page.</li>
 * </ul>
 * Back goes to the page's e_back_pressed handler when it registered one, else back in the page's
 * history, then closes.
 */
public class GeneralHtmlFragment extends HtmlFragment {

    static final String KEY_JSON = "GeneralHtmlFragment.json";

    private JSONObject json = new JSONObject();
    private View root;
    private BasicJsInterface jsInterface;
    private KeyboardMonitor keyboardMonitor;
    private LayoutListener layoutListener;

    public static void show(Activity activity, JSONObject json) {
        Bundle args = new Bundle();
        args.putString(KEY_JSON, json.toString());
        AbsActivity.Launcher(activity, OperateActivity.class)
                .fragment(GeneralHtmlFragment.class)
                .arg(KEY_JSON, args)
                .theme(Res.style("thee.Operate.Theme.Activity.Translucent"))
                .start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() == null ? null : getArguments().getBundle(KEY_JSON);
        try {
            json = new JSONObject(args == null ? "{}" : args.getString(KEY_JSON, "{}"));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        String orientation = json.optString("orientation");
        if ("portrait".equals(orientation)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Res.layout("thee_ope_component_general_html_fragment"), container, false);
    }

    /** Binds the page and its bridge (HtmlFragment's own title bar and loading are not used). */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view;
        webView = view.findViewById(Res.id("thee_webview_parent"));
        jsInterface = new ClosingJsInterface(this, getActivity(), webView);
        webView.addJsInterface(jsInterface, BasicJsInterface.exposedName);
        view.setOnClickListener(new OutsideClickListener(this));
        layoutListener = new LayoutListener(this);
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        webView.loadUrl(json.optString("url"));
    }

    @Override
    public void onResume() {
        super.onResume();
        keyboardMonitor = new KeyboardMonitor(getActivity().getWindow(), KeyboardMonitor.DISPLAY_MODE_AUTO);
        keyboardMonitor.bind(new KeyboardListener(this, json.optBoolean("adjustResize")));
    }

    @Override
    public void onPause() {
        super.onPause();
        keyboardMonitor.release();
    }

    @Override
    public void onDestroyView() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        if (jsInterface.isEventRegistered(BasicJsInterface.E_BACK_PRESSED)) {
            jsInterface.handleEvent(BasicJsInterface.E_BACK_PRESSED);
        } else {
            super.onBackPressed();
        }
    }

    static void close(GeneralHtmlFragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    static BasicJsInterface jsInterface(GeneralHtmlFragment fragment) {
        return fragment.jsInterface;
    }

    /** Lifts the page by the keyboard's height while it shows. */
    static void adjustForKeyboard(GeneralHtmlFragment fragment, boolean visible, int height) {
        fragment.root.setPadding(0, 0, 0, visible ? height : 0);
    }

    /** Sizes the page to its share of the container once the container's size is known. */
    static void handleGlobalLayout(GeneralHtmlFragment fragment) {
        View page = fragment.webView;
        int width = (int) (fragment.root.getWidth() * share(fragment.json, "width"));
        int height = (int) (fragment.root.getHeight() * share(fragment.json, "height"));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.getLayoutParams();
        if (width > 0 && height > 0 && (lp.width != width || lp.height != height)) {
            lp.width = width;
            lp.height = height;
            page.setLayoutParams(lp);
        }
    }

    /** A tap beside the page (on the container) closes it when "outsideClose" is set. */
    static void handleClick(GeneralHtmlFragment fragment) {
        if (fragment.json.optBoolean("outsideClose")) {
            close(fragment);
        }
    }

    private static double share(JSONObject json, String key) {
        double share = json.optDouble(key, 1);
        return share > 0 && share <= 1 ? share : 1;
    }

    static final class ClosingJsInterface extends BasicJsInterface {

        public final GeneralHtmlFragment fragment;

        public ClosingJsInterface(GeneralHtmlFragment ghf, Activity activity, AlWebView webView) {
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

    private static final class KeyboardListener implements KeyboardMonitor.OnChangedListener {

        public final GeneralHtmlFragment fragment;
        public final boolean keyboardFlag;

        public KeyboardListener(GeneralHtmlFragment ghf, boolean flag) {
            fragment = ghf;
            keyboardFlag = flag;
        }

        @Override
        public void onKeyboardChanged(boolean visible, int height) {
            final boolean registered = GeneralHtmlFragment.jsInterface(fragment).isEventRegistered(BasicJsInterface.E_KEYBOARD_CHANGED);
            AlLog.v("[FAB] ## GeneralHtmlFragment use keyboard: %s, %s, %s", visible, height, registered);
            if (keyboardFlag) {
                GeneralHtmlFragment.adjustForKeyboard(fragment, visible, height);
            } else if (registered) {
                GeneralHtmlFragment.jsInterface(fragment).onKeyboardChanged(visible, height);
            }
        }
    }

    private static final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public final GeneralHtmlFragment fragment;

        public LayoutListener(GeneralHtmlFragment ghf) {
            fragment = ghf;
        }

        @Override
        public void onGlobalLayout() {
            GeneralHtmlFragment.handleGlobalLayout(fragment);
        }
    }

    private static final class OutsideClickListener implements View.OnClickListener {

        public final GeneralHtmlFragment fragment;

        public OutsideClickListener(GeneralHtmlFragment ghf) {
            fragment = ghf;
        }

        @Override
        public void onClick(View view) {
            GeneralHtmlFragment.handleClick(fragment);
        }
    }
}
