package com.apptimize;

import android.app.Activity;

/**
 * Receiver of application lifecycle changes.
 */
interface ChangeEvent {
    /**
     * The application went to the background: no activity is started any more.
     */
    void onChange();

    /**
     * The given activity came to the front.
     */
    void onChange(Activity activity);
}
