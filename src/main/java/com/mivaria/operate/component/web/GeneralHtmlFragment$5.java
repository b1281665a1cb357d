package com.mivaria.operate.component.web;

import android.view.View;

class GeneralHtmlFragment$5 implements View.OnClickListener {

    public final GeneralHtmlFragment fragment;

    public GeneralHtmlFragment$5(GeneralHtmlFragment ghf) {
        fragment = ghf;
    }

    @Override
    public void onClick(View view) {
        GeneralHtmlFragment.handleClick(fragment);
    }
}
