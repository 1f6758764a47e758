package com.apptimize;

import android.app.Activity;

class ActivityHandler extends ActivityEventHandler {
    final LifecycleHooks outer;

    ActivityHandler(LifecycleHooks outer) {
        this.outer = outer;
    }

    @Override
    protected void onActivity(Activity activity) {
        outer.handleActivity(activity);
    }

}
