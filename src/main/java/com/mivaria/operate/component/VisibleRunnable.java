/*
 * Closes the banner when run, but only if its visible flag is set, so a banner not marked visible
 * is left alone.
 */
package com.mivaria.operate.component;

class VisibleRunnable implements Runnable {

    public final BannerNotification owner;
    public final BannerNotification banner;

    public VisibleRunnable(BannerNotification owner, BannerNotification banner) {
        this.owner = owner;
        this.banner = banner;
    }

    @Override
    public void run() {
        BannerNotification notification = banner;
        if (notification.visible) {
            notification.close();
        }
    }
}
