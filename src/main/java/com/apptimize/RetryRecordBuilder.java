/*
 * Builds a RetryRecord. It reports the OVERFLOW status and adds the retry count to the fields
 * under "retryCount".
 */
package com.apptimize;

import java.util.Map;

public abstract class RetryRecordBuilder<T extends RetryRecordBuilder<T>> extends RecordBuilder<T, RetryRecord> {
    /**
     * Defaults to 0; it is autoboxed to an Integer when put into the fields map.
     */
    private int retryCount;

    public T setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return self();
    }

    @Override
    int getStatus() {
        return ApptimizeSettings.OVERFLOW;
    }

    @Override
    void putFields(Map<String, Object> fields) {
        fields.put("retryCount", retryCount);
    }

    @Override
    public RetryRecord build() {
        return new RetryRecord(this);
    }
}
