/*
 * Adds nothing to ApptimizeSettings; the base constructor takes every value from the
 * SampledRecordBuilder.
 */
package com.apptimize;

/** The record built by a SampledRecordBuilder. */
final class SampledRecord extends ApptimizeSettings {
    SampledRecord(SampledRecordBuilder<?> builder) {
        super(builder);
    }
}
