/*
 * Implemented by the app; returning true accepts the signature and false rejects it.
 */
package com.apptimize;

import android.content.Context;

/** The app's side of the device verification: confirms that a device signature is its own. */
interface AppReceiver {
    boolean verify(Context context, String signature);
}
