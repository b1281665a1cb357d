/*
 * Reports success to the worker's listener, wrapping the worker's config in an OK AlResult; the
 * config field is read when run executes, not when the runnable is built.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.support.AlResult;

class ConfigWorkerOkRunnable implements Runnable {
    public final ConfigProvider.Worker worker;

    public ConfigWorkerOkRunnable(ConfigProvider.Worker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        ConfigProvider.Worker.getListener(worker).onFinished(new AlResult<>(AlResult.OK, worker.config));
    }
}
