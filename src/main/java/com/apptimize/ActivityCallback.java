/*
 * Single-method interface, so callers can pass a lambda or a method reference.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work to be run on the UI thread with the activity that is resumed at that time.
 */
interface ActivityCallback {
    void run(Activity activity);
}
