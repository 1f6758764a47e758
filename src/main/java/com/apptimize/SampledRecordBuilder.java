package com.apptimize;

import java.util.Map;
import java.util.Set;

public abstract class SampledRecordBuilder<T extends SampledRecordBuilder<T>> extends RecordBuilder<T, SampledRecord> {
    private Set<Long> sampleIds;

    public T setSampleIds(Set<Long> sampleIds) {
        this.sampleIds = sampleIds;
        return self();
    }

    public T setParameters(Map<String, Object> parameters) {
        return self();
    }

    @Override
    public SampledRecord build() {
        return new SampledRecord(this);
    }
}
