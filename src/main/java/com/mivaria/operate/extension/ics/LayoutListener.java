package com.mivaria.operate.extension.ics;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final CustomerServiceFragment54 fragment;

    LayoutListener(CustomerServiceFragment54 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every global layout pass, with the handle step before the after step.
        CustomerServiceFragment54.handleGlobalLayout(fragment);
        CustomerServiceFragment54.afterGlobalLayout(fragment);
    }
}
