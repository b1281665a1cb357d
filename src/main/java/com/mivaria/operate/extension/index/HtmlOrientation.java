package com.mivaria.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivaria.operate.component.OperateActivity;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * A web page shown in the SDK's activity turned the way the opener asks: orientation "portrait",
 * "landscape", else as the device is held.
 */
public class HtmlOrientation extends HtmlFragment {
    static final String KEY_ORIENTATION = "HtmlOrientation.orientation";

    /** Opens url with title (none: the page's own title) in the given orientation. */
    public static void show(Activity activity, String title, String url, String orientation) {
        HtmlFragment.Creator()
                .clazz(HtmlOrientation.class)
                .title(title)
                .navigation(TextUtils.isEmpty(title) ? NAVIGATION_PAGE_TITLE : NAVIGATION_TITLE)
                .url(url)
                .arg(KEY_ORIENTATION, orientation)
                .start(activity, OperateActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orientation = getArguments() == null ? null : getArguments().getString(KEY_ORIENTATION);
        if ("portrait".equals(orientation)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
