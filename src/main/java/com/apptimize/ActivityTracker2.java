/*
 * Tracks which Android activity is current and keeps a first-in, first-out queue of callbacks
 * meant for it. Every method is synchronized on the instance, so the activity field and the queue
 * always change together. A queued callback is handed out only to the activity that is current at
 * the moment it asks.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class ActivityTracker2
{
    final UiDispatcher dispatcher;
    private final Queue<ActivityCallback> pendingActions;
    private Activity currentActivity;
    
    ActivityTracker2(final UiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.pendingActions = new LinkedList<ActivityCallback>();
    }
    
    public synchronized void setCurrentActivity(final Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    
    /**
     * Compares by identity, so tearing down an older activity after a newer one was set leaves the
     * newer one in place.
     */
    public synchronized void clearActivity(final Activity activity) {
        if (activity == this.currentActivity) {
            this.currentActivity = null;
        }
    }
    
    public synchronized void enqueue(final ActivityCallback activityCallback) {
        this.pendingActions.add(activityCallback);
    }
    
    /**
     * Returns null both when the caller is not the current activity and when the queue is empty.
     * Otherwise it removes and returns the oldest callback.
     */
    public synchronized ActivityCallback dequeueFor(final Activity activity) {
        if (activity != this.currentActivity) {
            return null;
        }
        if (this.pendingActions.isEmpty()) {
            return null;
        }
        return this.pendingActions.remove();
    }
    
    public synchronized Activity getCurrentActivity() {
        return this.currentActivity;
    }
}
