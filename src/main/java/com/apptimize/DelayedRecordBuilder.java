/*
 * Builds a DelayedRecord. It reports the PARTICIPATION status and adds the delay in milliseconds
 * to the record's fields under the key "delay".
 */
package com.apptimize;

import java.util.Map;

public abstract class DelayedRecordBuilder<T extends DelayedRecordBuilder<T>> extends RecordBuilder<T, DelayedRecord> {
    /**
     * Stays 0 unless setDelayMs is called; it is autoboxed to a Long when put into the fields map.
     */
    private long delayMs;

    public T setDelayMs(long delayMs) {
        this.delayMs = delayMs;
        return self();
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.PARTICIPATION;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        fields.put("delay", delayMs);
    }

    @Override
    public DelayedRecord build() {
        return new DelayedRecord(this);
    }
}
