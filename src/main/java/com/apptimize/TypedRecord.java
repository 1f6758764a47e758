package com.apptimize;

/** The record built by a TypedRecordBuilder. */
final class TypedRecord extends ApptimizeSettings {
    TypedRecord(TypedRecordBuilder<?> builder) {
        super(builder);
    }
}
