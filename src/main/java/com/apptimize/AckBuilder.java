/*
 * Builds the acknowledgement record. Its status is always the ACK constant from the settings, and
 * it adds two fields under the keys "count" and "ids" when the base builder asks for them.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Builds the record acknowledging a metadata version and the experiment ids enrolled in. */
final class AckBuilder extends TypedRecordBuilder<AckBuilder> {
    private static final long serialVersionUID = 0L;
    private int count;
    private Set<Long> eventIds;

    static AckBuilder create() {
        return new AckBuilder();
    }

    @Override
    protected AckBuilder self() {
        return this;
    }

    AckBuilder setCount(int count) {
        this.count = count;
        return this;
    }

    AckBuilder setEventIds(Set<Long> eventIds) {
        this.eventIds = eventIds;
        return this;
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.ACK;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        // A count that was never set is written as 0, the default for an int field; the id set is
        // written as the reference last passed to setEventIds.
        fields.put("count", count);
        fields.put("ids", eventIds);
    }
}
