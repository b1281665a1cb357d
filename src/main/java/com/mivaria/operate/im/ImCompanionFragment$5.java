package com.mivaria.operate.im;

import android.support.v4.app.FragmentActivity;

class ImCompanionFragment$5 implements Runnable {
    public final ImCompanionFragment val$fragment;
    public final FragmentActivity val$activity;

    public ImCompanionFragment$5(final ImCompanionFragment val$fragment, final FragmentActivity val$activity) {
        this.val$fragment = val$fragment;
        this.val$activity = val$activity;
    }

    @Override
    public void run() {
        this.val$activity.onBackPressed();
    }
}
