/*
 * Hands each activity it is run with to the cache listener of the ScheduleRunnable it was built
 * with.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityCallback {
    final ScheduleRunnable scheduleRunnable;

    ActivityLifecycleForwarder(ScheduleRunnable scheduleRunnable) {
        this.scheduleRunnable = scheduleRunnable;
    }

    @Override
    public void run(Activity activity) {
        scheduleRunnable.cacheListener.handleActivity(activity);
    }
}
