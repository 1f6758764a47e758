/*
 * A settings record built from a NamedRecordBuilder. create returns a plain Builder, which closes
 * the builder's self type with itself through self().
 */
package com.apptimize;

/** The record of a named event with properties (a custom event), built by a NamedRecordBuilder. */
final class NamedRecord extends ApptimizeSettings {
    NamedRecord(NamedRecordBuilder<?> builder) {
        super(builder);
    }

    static Builder create() {
        return new Builder();
    }

    /** The plain NamedRecordBuilder. */
    static final class Builder extends NamedRecordBuilder<Builder> {
        private static final long serialVersionUID = 0L;

        @Override
        protected Builder self() {
            return this;
        }
    }
}
