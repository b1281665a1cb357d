/*
 * Runnable wrapper that calls FeedbackFragment.refresh on the fragment it holds, ready for posting
 * as a task.
 */
package com.mivaria.operate.extension.ics;

class FeedbackJsRefreshTask implements Runnable {
    private final FeedbackFragment fragment;

    FeedbackJsRefreshTask(FeedbackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        FeedbackFragment.refresh(fragment);
    }
}
