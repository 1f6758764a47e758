/*
 * Reads the enrolled ids when it runs, not when it is built, so it acknowledges the selection
 * current at that moment. It queues them first and then marks the request sender dirty.
 */
package com.apptimize;

/**
 * After attributes were set and the experiments chosen again: records the new attributes with the enrolled experiments.
 */
final class ApplyAttributesRunnable implements Runnable {
    private final Connection connection;

    ApplyAttributesRunnable(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.eventQueue.acknowledgeIds(connection.getEnrolledIds());
        connection.requestSender.markDirty();
    }
}
