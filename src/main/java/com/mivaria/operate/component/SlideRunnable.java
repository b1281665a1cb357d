/*
 * Slides a banner window sideways by moving its layout x on each run and reposting every 20 ms
 * while x stays below -1.
 */
package com.mivaria.operate.component;

import android.os.Handler;
import android.view.WindowManager;

class SlideRunnable implements Runnable {

    public final BannerNotification notification;
    public final int max;
    public final int step;
    public final Handler handler;

    public SlideRunnable(BannerNotification notification, int step, int max, Handler handler) {
        this.notification = notification;
        this.step = step;
        this.max = max;
        this.handler = handler;
    }

    @Override
    public void run() {
        WindowManager.LayoutParams lp = notification.getLayoutParams();

        lp.x = lp.x + step / 8;
        // With step 80, x moves by 10 per tick through -30, -20 and -10 to 0, which is pinned to
        // max; the loop repeats only while x stays below -1.
        lp.x = lp.x >= -1 ? max : lp.x;

        try {
            notification.getWindowManager().updateViewLayout(notification.getView(), notification.getLayoutParams());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (lp.x < -1) {
            handler.postDelayed(this, 20);
        } else {
            handler.removeCallbacks(this);
        }
    }
}
