package com.apptimize;

import java.util.Map;

public abstract class NamedRecordBuilder<T extends NamedRecordBuilder<T>> extends RecordBuilder<T, NamedRecord> {
    private String eventName;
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
    public NamedRecord build() {
        return new NamedRecord(this);
    }
}
