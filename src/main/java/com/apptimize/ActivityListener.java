/*
 * Callback contract for a reset signal and for activity start and stop events.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {
    void onReset();
    void onActivityStarted(Activity activity);
    void onActivityStopped(Activity activity);
}
