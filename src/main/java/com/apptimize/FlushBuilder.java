/*
 * Fluent builder whose only own behaviour is the fixed FLUSH status.
 */
package com.apptimize;

/** Builds the record asking for the log to be flushed. */
final class FlushBuilder extends TypedRecordBuilder<FlushBuilder> {
    private static final long serialVersionUID = 0L;

    static FlushBuilder create() {
        return new FlushBuilder();
    }

    @Override
    protected FlushBuilder self() {
        return this;
    }

    @Override
    int getStatus() {
        // Every record this builder makes carries the FLUSH status.
        return ApptimizeSettings.FLUSH;
    }
}
