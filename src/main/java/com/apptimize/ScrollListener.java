/*
 * Tree-observer callback that does no work itself; on every scroll change it only asks the tracker
 * to schedule an update.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * After a scroll in a tracked root view the views are brought up to date (rows shown get their changes).
 */
final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final ActivityViewTracker tracker;

    ScrollListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.scheduleUpdate();
    }
}
