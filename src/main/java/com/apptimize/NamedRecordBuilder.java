/*
 * Builds a NamedRecord. It reports the CUSTOM_EVENT status and adds the event name and the
 * properties map to the record's fields under "name" and "properties".
 */
package com.apptimize;

import java.util.Map;

public abstract class NamedRecordBuilder<T extends NamedRecordBuilder<T>> extends RecordBuilder<T, NamedRecord> {
    private String eventName;
    /**
     * Stored by reference, so changes the caller makes later show up in the built record.
     */
    private Map<String, Object> properties;

    public T setEventName(String eventName) {
        this.eventName = eventName;
        return self();
    }

    public T setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return self();
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.CUSTOM_EVENT;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        // If neither setter was called, null is put for both keys.
        fields.put("name", eventName);
        fields.put("properties", properties);
    }

    @Override
    public NamedRecord build() {
        return new NamedRecord(this);
    }
}
