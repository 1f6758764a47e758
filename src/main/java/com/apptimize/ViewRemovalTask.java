/*
 * Drops a page's entry, keyed by its handle, from the tracker's view cache, so the cache no longer
 * holds that page's view tree.
 */
package com.apptimize;

/**
 * Forgets a page's view tree.
 */
final class ViewRemovalTask implements Runnable {
    private final ActivityViewTracker tracker;
    private final ViewHandle handle;

    ViewRemovalTask(ActivityViewTracker tracker, ViewHandle handle) {
        this.tracker = tracker;
        this.handle = handle;
    }

    @Override
    public void run() {
        tracker.viewCache.remove(handle);
    }
}
