/*
 * Runnable that, each time it runs, asks the activity view tracker to schedule a view update.
 */
package com.apptimize;

/**
 * The tracker's listener of view data changes: the views are brought up to date.
 */
final class SyncDataListener implements Runnable {
    private final ActivityViewTracker tracker;

    SyncDataListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.scheduleUpdate();
    }
}
