/*
 * Implementations receive the whole goal set in a single call.
 */
package com.apptimize;

import java.util.Set;

/** Takes the goal event names of the variants in effect after each metadata processing. */
interface MetricsSink {
    void record(Set<String> goals);
}
