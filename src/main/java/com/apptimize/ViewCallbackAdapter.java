package com.apptimize;

import android.view.View;

/**
 * The tracker's node-factory callback: a bound setter was called on a view not monitored yet,
 * so the views are brought up to date.
 */
final class ViewCallbackAdapter implements NodeFactory.Callback {
    private final ActivityViewTracker tracker;

    ViewCallbackAdapter(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onUnmonitoredView(View view) {
        tracker.scheduleUpdate();
    }
}
