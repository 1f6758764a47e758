/*
 * Builds a SampledRecord. It reports the ATTRIBUTES status and adds the sample id set and the
 * parameters map to the fields under "ids" and "parameters"; both stay null if their setter is not
 * called.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

public abstract class SampledRecordBuilder<T extends SampledRecordBuilder<T>> extends RecordBuilder<T, SampledRecord> {
    /**
     * Stored by reference, not copied, so later changes by the caller show up in the record.
     */
    private Set<Long> sampleIds;
    private Map<String, Object> parameters;

    public T setSampleIds(Set<Long> sampleIds) {
        this.sampleIds = sampleIds;
        return self();
    }

    public T setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return self();
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.ATTRIBUTES;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        fields.put("ids", sampleIds);
        fields.put("parameters", parameters);
    }

    @Override
    public SampledRecord build() {
        return new SampledRecord(this);
    }
}
