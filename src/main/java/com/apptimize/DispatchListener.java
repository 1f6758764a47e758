/*
 * Connects view-monitor notifications to the activity view tracker.
 */
package com.apptimize;

import android.view.View;

class DispatchListener implements MonitorListener {
    final ActivityViewTracker tracker;

    DispatchListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onDispatchView(ViewHandle monitor, View view) {
        // A view dispatched for a handle schedules an update for that view.
        tracker.scheduleViewUpdate(monitor, view);
    }

    @Override
    public void onDispatch(ViewHandle monitor) {
        // A dispatch that carries no view removes the tracker's entry for that handle.
        tracker.removeViewEntry(monitor);
    }

}
