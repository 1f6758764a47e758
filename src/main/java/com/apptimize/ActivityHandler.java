/*
 * Forwards each activity event this handler receives to the shared lifecycle hooks.
 */
package com.apptimize;

import android.app.Activity;

class ActivityHandler extends ActivityEventHandler {
    final LifecycleHooks hooks;

    ActivityHandler(LifecycleHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    protected void onActivity(Activity activity) {
        // The activity is passed through unchanged. All per-activity work happens in
        // LifecycleHooks.
        hooks.handleActivity(activity);
    }

}
