/*
 * Registers the given activity lifecycle callbacks with the given Application.
 */
package com.apptimize;

import android.app.Application;

class ActivityCallbackRegistrar {
    static void registerCallback(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
