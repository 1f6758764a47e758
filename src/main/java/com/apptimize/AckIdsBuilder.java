/*
 * Adds nothing of its own; self() returns this so that the generic base builder can be typed as
 * AckIdsBuilder.
 */
package com.apptimize;

/** The plain SampledRecordBuilder: the record of the enrolled ids and attributes after the attributes changed. */
final class AckIdsBuilder extends SampledRecordBuilder<AckIdsBuilder> {
    private static final long serialVersionUID = 0L;

    static AckIdsBuilder create() {
        return new AckIdsBuilder();
    }

    @Override
    protected AckIdsBuilder self() {
        return this;
    }
}
