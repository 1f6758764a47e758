/*
 * Fluent builder for the acknowledgement record: each setter returns the builder for chaining,
 * getStatus tags the record as RESPONSE, and putFields writes the three values into the record's
 * field map.
 */
package com.apptimize;

import java.util.Map;

/** Builds the record of an upload acknowledged by the server: its time and the first and last ids uploaded. */
final class ResponseBuilder extends TypedRecordBuilder<ResponseBuilder> {
    private static final long serialVersionUID = 0L;
    /**
     * All three default to 0 when their setters are never called, and they are written unchanged.
     */
    private long responseTime;
    private long firstSequence;
    private long lastSequence;

    @Override
    protected ResponseBuilder self() {
        return this;
    }

    ResponseBuilder setResponseTime(long responseTime) {
        this.responseTime = responseTime;
        return this;
    }

    ResponseBuilder setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return this;
    }

    ResponseBuilder setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return this;
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.RESPONSE;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        fields.put("responseTime", responseTime);
        // Stored under the keys firstId and lastId, not under the field names.
        fields.put("firstId", firstSequence);
        fields.put("lastId", lastSequence);
    }
}
