package com.apptimize;

import android.app.Activity;

class ActivityLifecycleForwarder implements ActivityCallback {
    final ScheduleRunnable scheduleRunnable;

    ActivityLifecycleForwarder(ScheduleRunnable scheduleRunnable) {
        this.scheduleRunnable = scheduleRunnable;
    }

    @Override
    public void onActivity(Activity activity) {
        scheduleRunnable.owner.handleActivity(activity);
    }
}
