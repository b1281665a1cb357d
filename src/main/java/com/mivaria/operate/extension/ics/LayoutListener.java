/*
 * Global layout listener that, on each layout pass, calls handleGlobalLayout and then
 * afterGlobalLayout on the customer service fragment, in that order.
 */
package com.mivaria.operate.extension.ics;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final CustomerServiceFragment fragment;

    LayoutListener(CustomerServiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        CustomerServiceFragment.handleGlobalLayout(fragment);
        CustomerServiceFragment.afterGlobalLayout(fragment);
    }
}
