/*
 * Builds the BATCH record. setItems keeps the given list, and putFields turns each item into JSON
 * with toJson and writes the results as a list under "items".
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Builds the record of a batch of UI element events. */
final class BatchBuilder extends TypedRecordBuilder<BatchBuilder> {
    private static final long serialVersionUID = 0L;
    private List<EventRecord> items;

    static BatchBuilder create() {
        return new BatchBuilder();
    }

    @Override
    protected BatchBuilder self() {
        return this;
    }

    BatchBuilder setItems(List<EventRecord> items) {
        // The list itself is kept, not a copy, so changes made to it before putFields runs show up
        // in the record.
        this.items = items;
        return this;
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.BATCH;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        List<Object> list = new ArrayList<Object>();
        // With no items set, the record gets an empty "items" list rather than a missing key.
        if (items != null) {
            for (EventRecord item : items) {
                list.add(item.toJson());
            }
        }
        fields.put("items", list);
    }
}
