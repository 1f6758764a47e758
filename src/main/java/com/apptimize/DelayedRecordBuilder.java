package com.apptimize;

public abstract class DelayedRecordBuilder<T extends DelayedRecordBuilder<T>> extends RecordBuilder<T, DelayedRecord> {
    private long delayMs;

    public T setDelayMs(long delayMs) {
        this.delayMs = delayMs;
        return self();
    }

    @Override
    public DelayedRecord build() {
        return new DelayedRecord(this);
    }
}
