package com.apptimize;

/**
 * Brings every tracked view tree up to date with the change tree.
 */
final class UpdateTask implements Runnable {
    private final ActivityViewTracker tracker;

    UpdateTask(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        for (ViewEntry entry : tracker.collectAllViews()) {
            entry.update(tracker.selector);
        }
    }
}
