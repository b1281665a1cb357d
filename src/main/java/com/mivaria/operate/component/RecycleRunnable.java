/*
 * Runnable that closes the banner when run, for use as a posted or delayed task.
 */
package com.mivaria.operate.component;

class RecycleRunnable implements Runnable {

    public final BannerNotification notification;

    public RecycleRunnable(BannerNotification notification) {
        this.notification = notification;
    }

    @Override
    public void run() {
        notification.close();
    }
}
