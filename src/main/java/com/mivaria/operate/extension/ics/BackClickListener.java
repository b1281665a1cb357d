/*
 * Click listener that passes a tap on to onBackPressed of the customer service fragment it was
 * built with.
 */
package com.mivaria.operate.extension.ics;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    private final CustomerServiceFragment fragment;

    BackClickListener(CustomerServiceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onBackPressed();
    }
}
