/*
 * Runnable that calls the banner's animate with false, for posting to a handler or view.
 */
package com.mivaria.operate.component;

class HiddenRunnable implements Runnable {

    public final BannerNotification notification;

    public HiddenRunnable(BannerNotification notification) {
        this.notification = notification;
    }

    @Override
    public void run() {
        notification.animate(false);
    }
}
