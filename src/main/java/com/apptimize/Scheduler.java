/*
 * A single callback with no argument and no result; what running now means is up to the
 * implementation.
 */
package com.apptimize;

/**
 * Work the dashboard can ask to run now (its trigger command).
 */
interface Scheduler {
    void trigger();
}
