/*
 * Adapts an ActivityCallback to Runnable so it can be queued for later. The activity is bound when
 * the runnable is built and passed to the callback when it runs.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Runnable that runs an activity task for the expected activity.
 */
class ActivityTaskRunnable implements Runnable {
    final UiDispatcher uiDispatcher;
    final ActivityCallback taskToRun;
    final Activity expectedActivity;

    ActivityTaskRunnable(UiDispatcher uiDispatcher, ActivityCallback taskToRun, Activity expectedActivity) {
        this.uiDispatcher = uiDispatcher;
        this.taskToRun = taskToRun;
        this.expectedActivity = expectedActivity;
    }

    @Override
    public void run() {
        taskToRun.run(expectedActivity);
    }
}
