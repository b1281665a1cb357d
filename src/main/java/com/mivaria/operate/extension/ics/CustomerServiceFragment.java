package com.mivaria.operate.extension.ics;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * The customer-service page: its back button steps back through the page, and the page shrinks to
 * the part of the window the soft keyboard leaves free, so the chat input stays in sight.
 */
public class CustomerServiceFragment extends HtmlFragment {
    private View rootView;
    /** The visible height at the last layout pass; 0 before the first. */
    private int lastVisibleHeight;
    private int visibleHeight;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        View back = view.findViewById(Res.id("thee_ope_id_html_back"));
        if (back != null) {
            back.setOnClickListener(new BackClickListener(this));
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
    }

    /** Fits the page to the visible part of the window when that height changed. */
    static void handleGlobalLayout(CustomerServiceFragment fragment) {
        if (fragment.rootView == null) {
            return;
        }
        Rect rect = new Rect();
        fragment.rootView.getWindowVisibleDisplayFrame(rect);
        fragment.visibleHeight = rect.bottom;
        if (fragment.lastVisibleHeight == 0 || fragment.visibleHeight == fragment.lastVisibleHeight) {
            return;
        }
        int[] location = new int[2];
        fragment.rootView.getLocationInWindow(location);
        ViewGroup.LayoutParams params = fragment.rootView.getLayoutParams();
        params.height = Math.max(0, fragment.visibleHeight - location[1]);
        fragment.rootView.setLayoutParams(params);
    }

    /** Remembers the height this pass was laid out for. */
    static void afterGlobalLayout(CustomerServiceFragment fragment) {
        fragment.lastVisibleHeight = fragment.visibleHeight;
    }
}
