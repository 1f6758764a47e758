/*
 * Holds a dispatcher and an activity, both fixed at construction. When the looper runs this task,
 * it hands the activity back to the dispatcher's dispatchActivity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Posted to an activity's UI thread: runs the callbacks queued for that activity.
 */
final class ActivityDispatchRunnable implements Runnable {
    final UiDispatcher dispatcher;
    final Activity activity;

    ActivityDispatchRunnable(UiDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        dispatcher.dispatchActivity(activity);
    }
}
