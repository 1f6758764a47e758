/*
 * Forwards Android activity lifecycle events to a shared ActivityTracker. Create is folded into
 * start and destroy into stop, so each activity is registered and removed along one path. When the
 * tracker's activity set becomes empty, it reports that all activities stopped and passes whether
 * no transition is in progress.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroy that follows a stop finds the activity already gone and returns early, so the
        // stop logic runs at most once per registration.
        onActivityStopped(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.onActivityShown(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean empty;
        // The membership check, the removal and the emptiness test share the tracker lock, so the
        // emptiness result reflects this removal; the tracker callback runs after the lock is
        // released.
        synchronized (tracker) {
            if (!tracker.activities.contains(activity)) {
                return;
            }
            tracker.activities.remove(activity);
            empty = tracker.activities.isEmpty();
        }
        if (empty) {
            tracker.onAllActivitiesStopped(!tracker.isInTransition());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.onActivityHidden(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.registerActivity(activity);
        tracker.onActivityShown(activity);
    }

    final ActivityTracker tracker;

    private ActivityCallbacks(ActivityTracker activitytracker) {
        super();
        this.tracker = activitytracker;
    }

    /**
     * The second argument is ignored and only the tracker is kept.
     */
    ActivityCallbacks(ActivityTracker activitytracker, DelegatingRunnable delegatingrunnable) {
        this(activitytracker);
    }
}
