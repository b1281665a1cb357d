/*
 * Passes the worker's listener a copy of a result that was fixed at construction. The listener
 * itself is looked up from the worker only when run executes.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.support.AlResult;

class ConfigWorkerResultRunnable implements Runnable {
    public final ConfigProvider.Worker worker;
    public final AlResult result;

    public ConfigWorkerResultRunnable(ConfigProvider.Worker worker, AlResult result) {
        this.worker = worker;
        this.result = result;
    }

    @Override
    public void run() {
        ConfigProvider.Worker.getListener(worker).onFinished(new AlResult(result));
    }
}
