package com.apptimize;

/**
 * The tracker's listener of experiment state changes: the change tree is rebuilt.
 */
final class SyncStateListener implements Runnable {
    private final ActivityViewTracker tracker;

    SyncStateListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.scheduleRefresh(false);
    }
}
