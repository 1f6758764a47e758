/*
 * Factory that cannot be instantiated and returns a new ConcreteRecordBuilder on each call.
 */
package com.apptimize;

/** Makes the builder of a snapshot record (the plain typed record). */
final class SnapshotBuilder {
    private SnapshotBuilder() {
    }

    static ConcreteRecordBuilder create() {
        return new ConcreteRecordBuilder();
    }
}
