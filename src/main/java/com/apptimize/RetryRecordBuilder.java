package com.apptimize;

public abstract class RetryRecordBuilder<T extends RetryRecordBuilder<T>> extends RecordBuilder<T, RetryRecord> {
    private int retryCount;

    public T setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return self();
    }

    @Override
    public RetryRecord build() {
        return new RetryRecord(this);
    }
}
