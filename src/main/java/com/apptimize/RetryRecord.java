/*
 * Adds nothing to ApptimizeSettings; the base constructor takes every value from the builder.
 */
package com.apptimize;

/** The record built by a RetryRecordBuilder. */
final class RetryRecord extends ApptimizeSettings {
    RetryRecord(RetryRecordBuilder<?> builder) {
        super(builder);
    }
}
