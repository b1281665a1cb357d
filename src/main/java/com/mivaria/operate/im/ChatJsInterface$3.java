package com.mivaria.operate.im;

import android.app.Activity;

class ChatJsInterface$3 implements Runnable {
    public final ChatJsInterface val$chatJsInterface;
    public final Activity val$activity;
    public final String val$arg;

    public ChatJsInterface$3(final ChatJsInterface val$chatJsInterface, final Activity val$activity,
            final String val$arg) {
        this.val$chatJsInterface = val$chatJsInterface;
        this.val$activity = val$activity;
        this.val$arg = val$arg;
    }

    @Override
    public void run() {
        ImCompanionFragment.show(this.val$activity, this.val$arg);
        ImCompanionFragment.dismissListener = new ImCompanionFragment.DismissListener() {
            public void onDismiss() {
                ChatJsInterface$3.this.val$chatJsInterface.onCompanionDismissed();
            }
        };
    }
}
