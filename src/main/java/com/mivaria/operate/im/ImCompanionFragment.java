package com.mivaria.operate.im;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat page turned to portrait: opened by the chat page's toggleRotate with {"url": page},
 * full screen in an OperateActivity. The page toggles back through its own ssbq_chat.toggleRotate
 * (or back is pressed); when it closes, {@link #dismissListener} hears it once.
 */
public class ImCompanionFragment extends HtmlFragment {

    /** Told when the companion closes. */
    public interface DismissListener {
        void onDismiss();
    }

    public static DismissListener dismissListener;

    public static void show(Activity activity, String arg) {
        String url;
        try {
            url = new JSONObject(arg).optString("url");
        } catch (JSONException e) {
            AlLog.e(e, "[IMM] toggleRotate: bad argument %s", arg);
            return;
        }
        HtmlFragment.Creator().clazz(ImCompanionFragment.class).url(url).navigation(NAVIGATION_NONE)
                .start(activity, OperateActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getActivity();
        webView.addJsInterface(new Object() {
            @JavascriptInterface
            public void toggleRotate(String arg) {
                activity.runOnUiThread(new BackPressTask(ImCompanionFragment.this, activity));
            }
        }, ChatJsInterface.CHAT_PAGE_TAG);
    }

    /** Heard once the activity closes (turning to portrait may recreate it first). */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() == null || !getActivity().isFinishing()) {
            return;
        }
        DismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private static final class BackPressTask implements Runnable {
        public final ImCompanionFragment fragment;
        public final FragmentActivity activity;

        public BackPressTask(final ImCompanionFragment fragment, final FragmentActivity activity) {
            this.fragment = fragment;
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.onBackPressed();
        }
    }
}
