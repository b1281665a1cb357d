/*
 * Runnable that switches the dialog's web view to a hardware layer, passing no layer paint.
 */
package com.mivaria.operate.extension.index;

import android.view.View;

class UserCenterLayerTypeTask implements Runnable {

    private final UserCenterDialog dialog;

    UserCenterLayerTypeTask(UserCenterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
}
