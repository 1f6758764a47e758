/*
 * Forwards each execute() call to the tracker as a scheduled refresh with the flag false, so the
 * connection needs no knowledge of the tracker.
 */
package com.apptimize;

/**
 * Told by the connection when experiments were processed: the tracker rebuilds its change tree.
 */
final class ConnectionListener implements ActionCallback {
    private final ActivityViewTracker tracker;

    ConnectionListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void execute() {
        tracker.scheduleRefresh(false);
    }
}
