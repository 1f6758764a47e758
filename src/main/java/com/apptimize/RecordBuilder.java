/*
 * Shared base of the fluent record builders. T is the concrete builder type, so every setter
 * returns self() and chains keep the subclass type; E is the record type that build() returns.
 * Subclasses change two hooks. getStatus gives the status code, SNAPSHOT unless overridden.
 * putFields adds kind-specific entries, nothing unless overridden. The six common fields default
 * to 0 or null until set.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RecordBuilder<T extends RecordBuilder<T, E>, E extends ApptimizeSettings> implements Serializable {
    /**
     * Fixed at 0L, so serialized builders stay compatible across changes until this value is
     * changed.
     */
    private static final long serialVersionUID = 0L;
    private long eventId;
    private long sequence;
    private long startTime;
    private long endTime;
    private long clockOffset;
    /**
     * Held by reference; serializing the builder fails with NotSerializableException if the map or
     * its values are not serializable.
     */
    private Map<String, Object> attributes;

    /**
     * Must return this, cast as T; the setters return whatever it returns, so any other object
     * would break chaining.
     */
    protected abstract T self();

    protected RecordBuilder() {
    }

    public T setEventId(long eventId) {
        this.eventId = eventId;
        return self();
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setClockOffset(long clockOffset) {
        this.clockOffset = clockOffset;
        return self();
    }

    public T setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    public abstract E build();

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    long getEventId() {
        return this.eventId;
    }

    long getSequence() {
        return this.sequence;
    }

    long getClockOffset() {
        return this.clockOffset;
    }

    Map<String, Object> getAttributes() {
        return this.attributes;
    }

    /** @return the status code of the kind of record built (see ApptimizeSettings) */
    int getStatus() {
        // Builders that do not override this, such as TypedRecordBuilder, report SNAPSHOT.
        return ApptimizeSettings.SNAPSHOT;
    }

    /** Adds the fields of this kind of record to its row. */
    void putFields(Map<String, Object> fields) {
    }
}
