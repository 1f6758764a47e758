/*
 * Flushes the scheduler's queue when run, but only while the config state is active and the queue
 * is non-null; otherwise it does nothing.
 */
package com.apptimize;

class DeferredFlushTask implements Runnable {
    final UploadScheduler owner;
    final Config config;

    DeferredFlushTask(UploadScheduler owner, Config config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public void run() {
        if (!config.getState().isActive())
            return;
        if (null != owner.queue)
        {
            owner.queue.flush();
        }
    }
}
