/*
 * Click listener that closes the given fullscreen dialog, whichever view is clicked.
 */
package com.mivaria.operate.component;

import android.view.View;

class OnClickCloseAction implements View.OnClickListener {

    public final FullscreenDialog dialog;

    public OnClickCloseAction(FullscreenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.close();
    }
}
