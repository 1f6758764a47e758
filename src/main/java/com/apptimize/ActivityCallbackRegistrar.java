package com.apptimize;

import android.app.Application;

class ActivityCallbackRegistrar {
    private static void registerCallback(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
