/*
 * Holds a log tag equal to the class's simple name; the class cannot be instantiated.
 */
package com.apptimize;

/** Log tag of the SDK's JSON helpers. */
final class JsonLogger {
    static final String TAG = JsonLogger.class.getSimpleName();

    private JsonLogger() {
    }
}
