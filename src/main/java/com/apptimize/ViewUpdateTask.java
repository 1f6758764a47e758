/*
 * Finds the activity behind a page view's context and records the page's records with the
 * connection. For an allowed activity it gets or makes the page's entry, records that entry's
 * events and brings its view tree up to date from the tracker's selector; otherwise it only
 * records the view mappings.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Tracks a page's view in its activity: the page's records are recorded, and when the activity
 * is tracked the page's changes are applied.
 */
final class ViewUpdateTask implements Runnable {
    private final ActivityViewTracker tracker;
    private final ViewHandle handle;
    private final View view;

    ViewUpdateTask(ActivityViewTracker tracker, ViewHandle handle, View view) {
        this.tracker = tracker;
        this.handle = handle;
        this.view = view;
    }

    @Override
    public void run() {
        final Activity activity = activityOf(view.getContext());
        // A view whose context chain holds no activity is skipped entirely, and nothing is
        // recorded for it.
        if (activity == null) {
            return;
        }
        if (tracker.isActivityAllowed(activity)) {
            final ViewEntry entry = tracker.getOrCreateViewEntry(activity, handle, view);
            tracker.connection.recordEvents(entry.getEvents());
            entry.update(tracker.selector);
        } else {
            tracker.connection.recordEvents(tracker.getViewMappings(activity, handle));
        }
    }

    private static Activity activityOf(Context context) {
        // A view's context may wrap the activity, so the loop follows base contexts and stops at
        // the first context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
