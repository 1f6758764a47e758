/*
 * Runnable that acts on an object only while the tracker's observedObjects map holds TRUE for it.
 * It then gets or creates the object's ViewEntry, passes that entry's events to the tracker's
 * connection, and updates the entry with the tracker's selector.
 */
package com.apptimize;

import android.view.View;

/**
 * Tracks a pager object's view: its records are recorded and its changes applied when its activity is tracked.
 */
final class ObjectViewTask implements Runnable {
    private final ActivityViewTracker tracker;
    private final Object object;
    private final View view;
    private final Integer position;

    ObjectViewTask(ActivityViewTracker tracker, Object object, View view, Integer position) {
        this.tracker = tracker;
        this.object = object;
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        // Boolean.TRUE.equals treats a missing key (null) the same as FALSE, so an object no
        // longer observed is skipped without a separate null check.
        if (!Boolean.TRUE.equals(tracker.observedObjects.get(object))) {
            return;
        }
        final ViewEntry entry = tracker.getOrCreateObjectView(object, view, position);
        tracker.connection.recordEvents(entry.getEvents());
        entry.update(tracker.selector);
    }
}
