/*
 * One-method query with no arguments, asked whenever sampling has to be decided.
 */
package com.apptimize;

/** Whether the metadata walk is being sampled for diagnostics. */
interface SamplingPolicy {
    boolean isEnabled();
}
