/*
 * Fluent builder with no fields of its own beyond what DelayedRecordBuilder holds.
 */
package com.apptimize;

/** The plain DelayedRecordBuilder: the record of a participation (its experiment id as the delay field). */
final class FetchBuilder extends DelayedRecordBuilder<FetchBuilder> {
    private static final long serialVersionUID = 0L;

    static FetchBuilder create() {
        return new FetchBuilder();
    }

    @Override
    protected FetchBuilder self() {
        return this;
    }
}
