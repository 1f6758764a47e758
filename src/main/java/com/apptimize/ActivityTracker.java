/*
 * Tracks which activity is shown and whether the app is in the background, fed by lifecycle
 * callbacks registered with the application. Show and hide events update the state under the
 * tracker's lock. Then, outside the lock, they notify the view tracker or the UI dispatcher, and
 * the process-wide lifecycle tracker. When every activity has stopped, the switch to background
 * happens at once, or after a delay that gives an activity recreated for a configuration change
 * time to start; flush() makes the final check.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the app's started activities, tells the UI dispatcher (through the view tracker when there is one) which
 * activity is shown or hidden, and finds when the app goes to the background.
 */
final class ActivityTracker {
    /** How long to wait, after the last activity stopped while changing configuration, for its successor. */
    private static final long TRANSITION_DELAY_MS = 1000;

    /** The started activities; guarded by this. */
    final Set<Activity> activities = new HashSet<Activity>();

    private final UiDispatcher dispatcher;
    /**
     * Bound to the main looper, so the delayed background check runs on the UI thread whichever
     * thread calls onAllActivitiesStopped.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ActivityViewTracker viewTracker;
    private Activity shown;
    private boolean inTransition;
    /**
     * Starts true: until an activity is shown, the app counts as being in the background.
     */
    private boolean background = true;

    ActivityTracker(UiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Registers the activity lifecycle callbacks that feed this tracker with the application.
     */
    void register(Application application) {
        ActivityCallbackRegistrar.registerCallback(application, new ActivityCallbacks(this, null));
    }

    synchronized void setViewTracker(ActivityViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    synchronized Activity getCurrentActivity() {
        return shown;
    }

    synchronized boolean isInBackground() {
        return background;
    }

    synchronized void registerActivity(Activity activity) {
        activities.add(activity);
    }

    void onActivityShown(Activity activity) {
        ActivityViewTracker tracker;
        synchronized (this) {
            // A second show of the same activity with no hide in between notifies nobody.
            if (shown == activity) {
                return;
            }
            shown = activity;
            inTransition = false;
            background = false;
            tracker = viewTracker;
        }
        // Runs outside the lock, so listeners that call back into this tracker do not run while it
        // is held.
        if (tracker != null) {
            tracker.onActivityResumed(activity);
        } else {
            dispatcher.onResume(activity);
        }
        AppLifecycleTracker.onShown(activity);
    }

    void onActivityHidden(Activity activity) {
        synchronized (this) {
            // Another activity may already be shown because its resume came first, so only the
            // activity being hidden clears shown.
            if (shown == activity) {
                shown = null;
            }
            // Set from the last activity hidden: true while it is stopped for a configuration
            // change such as a rotation.
            inTransition = activity.isChangingConfigurations();
        }
        dispatcher.onPause(activity);
    }

    synchronized boolean isInTransition() {
        return inTransition;
    }

    /**
     * No activity is started any more: the app is in the background now, or, while an activity is being
     * recreated, if none has started after a short wait.
     */
    void onAllActivitiesStopped(boolean background) {
        // The app is really in the background, so the check runs now with no delay.
        if (background) {
            flush();
            return;
        }
        // Not in the background yet: the check waits TRANSITION_DELAY_MS (1000 ms) so that an
        // activity being recreated can start first.
        handler.postDelayed(new DelegatingRunnable(this), TRANSITION_DELAY_MS);
    }

    /**
     * Marks the app as in the background if no activity is started.
     */
    void flush() {
        synchronized (this) {
            // The app stays in the foreground while any activity is registered. A repeat call when
            // already in the background returns early, so listeners are not told twice.
            if (!activities.isEmpty() || background) {
                return;
            }
            background = true;
            shown = null;
        }
        AppLifecycleTracker.onBackground();
    }
}
