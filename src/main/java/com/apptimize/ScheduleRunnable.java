/*
 * When run, dispatches a new ActivityLifecycleForwarder, built from this runnable, through the UI
 * dispatcher, so the forwarder can reach the cache listener and scheduler through it.
 */
package com.apptimize;

class ScheduleRunnable implements Runnable {
    final CacheListener cacheListener;
    final UiDispatcher  scheduler;

    ScheduleRunnable(CacheListener cacheListener, UiDispatcher scheduler) {
        this.cacheListener = cacheListener;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.dispatch(new ActivityLifecycleForwarder(this));
    }
}
