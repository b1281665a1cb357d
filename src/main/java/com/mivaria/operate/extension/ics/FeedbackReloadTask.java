/*
 * Runnable that calls FeedbackFragment.reload on the fragment it was built with.
 */
package com.mivaria.operate.extension.ics;

class FeedbackReloadTask implements Runnable {
    private final FeedbackFragment fragment;

    FeedbackReloadTask(FeedbackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        FeedbackFragment.reload(fragment);
    }
}
