package com.mivaria.operate.component;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.support.app.HtmlFragment;

/**
 * Opens the page of a label tapped in an {@link AlignTextView} (an agreement, a rule page): in the
 * SDK's activity, with a back bar showing the page's own title.
 */
public class ALabelSupport {

    public static void open(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        HtmlFragment.Creator()
                .url(url)
                .navigation(HtmlFragment.NAVIGATION_PAGE_TITLE)
                .start(activity, OperateActivity.class);
    }
}
