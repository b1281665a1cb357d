/*
 * Runs a once-a-second countdown on a banner's text view and dismisses the banner after the last
 * tick.
 */
package com.mivaria.operate.component;

import android.widget.TextView;

import com.mivaria.operate.support.Res;

class CountingRunnable implements Runnable {

    public final BannerNotification notification;
    public long remainingSeconds;
    public final long seconds;
    public final TextView countdownTextView;

    public CountingRunnable(BannerNotification notification, long seconds, TextView countdownTextView) {
        this.notification = notification;
        this.seconds = seconds;
        this.remainingSeconds = seconds;
        this.countdownTextView = countdownTextView;
    }

    @Override
    public void run() {
        // With seconds 3, the first run shows 2, the second shows 1, and the third sees 1 and asks
        // the banner to dismiss after one second; a start of 0 or less does nothing.
        if (remainingSeconds > 1) {
            remainingSeconds--;
            countdownTextView.setText(Res.getString(Res.string("thee_ope_close_count"), remainingSeconds));
            countdownTextView.postDelayed(this, 1000);
        } else if (remainingSeconds == 1) {
            countdownTextView.removeCallbacks(this);
            notification.dismissAfter(1000);
        }
    }
}
