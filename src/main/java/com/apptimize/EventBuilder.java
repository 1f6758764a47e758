/*
 * Fluent builder of an event record. The setters fill name, type and properties and return this,
 * and putFields writes them into the record's field map under the status EVENT.
 */
package com.apptimize;

import java.util.Map;

/** Builds the record of a tracked event: its name, its EventType and properties. */
final class EventBuilder extends TypedRecordBuilder<EventBuilder> {
    private static final long serialVersionUID = 0L;
    private String name;
    private EventType type;
    private Map<String, Object> properties;

    static EventBuilder create() {
        return new EventBuilder();
    }

    @Override
    protected EventBuilder self() {
        return this;
    }

    EventBuilder setName(String name) {
        this.name = name;
        return this;
    }

    EventBuilder setType(EventType type) {
        this.type = type;
        return this;
    }

    /**
     * The map is kept by reference, so later changes to it show up in the fields that are written.
     */
    EventBuilder setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.EVENT;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        fields.put("name", name);
        // A missing type is written as null rather than as a key; otherwise the lower-case key is
        // written, e.g. METHOD becomes "method".
        fields.put("type", type == null ? null : type.getKey());
        fields.put("properties", properties);
    }
}
