/*
 * Runs when an activity comes to the foreground. For an allowed activity it notifies the native
 * loader, records the events of the activity's view entry and attaches layout and scroll listeners
 * to its root view. Otherwise it records the activity's class mappings and attaches the listeners
 * with no view entry.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Encapsulates action that need to happen when new activity comes into foreground.
 */
class ActivityResumeTask implements ActivityCallback {
    final ActivityViewTracker tracker;

    ActivityResumeTask(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run(Activity activity) {
        if (tracker.isActivityAllowed(activity)) {
            NativeLibraryLoader.onTrackedActivity();
            tracker.connection.recordEvents(tracker.getOrCreateActivityView(activity).getEvents());
            tracker.attachListeners(tracker.getOrCreateActivityView(activity), ViewGeometry.getRootView(activity));
            if (!UiDispatcher.traced) {
                return;
            }
        }
        NativeLibraryLoader.onUntrackedActivity();
        tracker.connection.recordEvents(tracker.getActivityMappings(activity));
        tracker.attachListeners(null, ViewGeometry.getRootView(activity));
    }
}
