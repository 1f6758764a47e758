/*
 * A concrete record type that only passes its builder on to the superclass constructor.
 */
package com.apptimize;

/** The record built by a DelayedRecordBuilder. */
final class DelayedRecord extends ApptimizeSettings {
    DelayedRecord(DelayedRecordBuilder<?> builder) {
        super(builder);
    }
}
