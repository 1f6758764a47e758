/*
 * A static factory that hands out a new concrete RetryRecordBuilder subclass. Its only addition is
 * a self() that returns itself, so chained setters keep this type.
 */
package com.apptimize;

/** Makes the builder of the overflow record written when the log holds too many rows. */
final class BatchQueryFactory {
    private BatchQueryFactory() {
    }

    static Builder create() {
        return new Builder();
    }

    /** The plain RetryRecordBuilder. */
    static final class Builder extends RetryRecordBuilder<Builder> {
        private static final long serialVersionUID = 0L;

        @Override
        protected Builder self() {
            return this;
        }
    }
}
