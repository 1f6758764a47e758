/*
 * Forwards every global layout pass of a tracked view tree to the ActivityViewTracker by asking it
 * to schedule an update.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * After each layout of a tracked root view the views are brought up to date (new views get their changes).
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ActivityViewTracker tracker;

    LayoutListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.scheduleUpdate();
    }
}
