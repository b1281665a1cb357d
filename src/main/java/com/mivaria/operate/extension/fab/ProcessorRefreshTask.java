/*
 * Runnable that calls adjustPosition on a view's processor.
 */
package com.mivaria.operate.extension.fab;

class ProcessorRefreshTask implements Runnable {
    private final AssistScrollerView view;


    public ProcessorRefreshTask(AssistScrollerView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.processor.adjustPosition();
    }
}
