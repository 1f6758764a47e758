/*
 * Builds a TypedRecord with no extra fields, keeping the base SNAPSHOT status and the empty
 * putFields.
 */
package com.apptimize;

public abstract class TypedRecordBuilder<T extends TypedRecordBuilder<T>> extends RecordBuilder<T, TypedRecord> {
    @Override
    public TypedRecord build() {
        return new TypedRecord(this);
    }
}
