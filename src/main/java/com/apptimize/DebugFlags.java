/*
 * Holds one global static switch that is false until assigned; the class cannot be instantiated.
 */
package com.apptimize;

/** Debug-build switch: on, every log line is written and thread checks are enforced. */
final class DebugFlags {
    static boolean enabled;

    private DebugFlags() {
    }
}
