/*
 * A self-typed builder for the CLOCK_CHANGE record. The chained setters store two longs, and
 * putFields writes them as "previousTime" and "clockTime". A value that was never set is written
 * as 0.
 */
package com.apptimize;

import java.util.Map;

/** Builds the record of a clock that went back: the logical time before and the time now. */
abstract class BaseBuilder<T extends BaseBuilder<T>> extends TypedRecordBuilder<T> {
    private static final long serialVersionUID = 0L;
    private long previousTimestamp;
    private long timestamp;

    T setPreviousTimestamp(long previousTimestamp) {
        this.previousTimestamp = previousTimestamp;
        // self() is supplied by the subclass, so chained calls keep the concrete builder type.
        return self();
    }

    T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.CLOCK_CHANGE;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        fields.put("previousTime", previousTimestamp);
        fields.put("clockTime", timestamp);
    }
}
