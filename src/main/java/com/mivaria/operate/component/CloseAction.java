/*
 * Closes a banner notification on click, first stopping its countdown and, if asked to, counting
 * the close in persistent preferences.
 */
package com.mivaria.operate.component;

import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.persist.SdkPreference;

class CloseAction implements View.OnClickListener {

    public final BannerNotification notification;
    public final boolean isCountClose;
    public final TextView countdownTextView;
    public final Runnable countdownRunnable;

    public CloseAction(
            BannerNotification notification,
            boolean isCountClose,
            TextView countdownTextView,
            Runnable countdownRunnable) {

        this.notification = notification;
        this.isCountClose = isCountClose;
        this.countdownTextView = countdownTextView;
        this.countdownRunnable = countdownRunnable;
    }

    @Override
    public void onClick(View v) {
        // The stored counter grows by one per counted close but stops at 3: starting from 0, the
        // third counted close stores 3 and later ones leave it there.
        if (isCountClose && SdkPreference.get("KEY_CLOSE_COUNTER", 0) < 3) {
            SdkPreference.set("KEY_CLOSE_COUNTER", SdkPreference.get("KEY_CLOSE_COUNTER", 0) + 1);
        }
        // Removing the pending countdown tick first keeps it from calling dismissAfter on the
        // closed banner.
        countdownTextView.removeCallbacks(countdownRunnable);
        notification.close();
    }
}
