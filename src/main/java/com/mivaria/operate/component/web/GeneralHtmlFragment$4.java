package com.mivaria.operate.component.web;

import android.view.ViewTreeObserver;

class GeneralHtmlFragment$4 implements ViewTreeObserver.OnGlobalLayoutListener {

    public final GeneralHtmlFragment fragment;

    public GeneralHtmlFragment$4(GeneralHtmlFragment ghf) {
        fragment = ghf;
    }

    @Override
    public void onGlobalLayout() {
        GeneralHtmlFragment.handleGlobalLayout(fragment);
    }
}
