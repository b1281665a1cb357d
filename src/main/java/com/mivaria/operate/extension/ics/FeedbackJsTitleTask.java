/*
 * Runnable that, when run, sets the title bar text of the held FeedbackFragment to the title given
 * at construction.
 */
package com.mivaria.operate.extension.ics;

class FeedbackJsTitleTask implements Runnable {
    private final FeedbackFragment fragment;
    private final String title;

    FeedbackJsTitleTask(FeedbackFragment fragment, String title) {
        this.fragment = fragment;
        this.title = title;
    }

    @Override
    public void run() {
        FeedbackFragment.getTitleBar(fragment).title(title);
    }
}
