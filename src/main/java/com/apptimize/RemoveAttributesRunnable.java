/*
 * Runnable that passes the connection's enrolled ids to its event queue's acknowledgeIds, then
 * marks the request sender dirty, in that order.
 */
package com.apptimize;

/**
 * After a scope of attributes was cleared and the experiments chosen again: records the remaining attributes
 * with the enrolled experiments.
 */
final class RemoveAttributesRunnable implements Runnable {
    private final Connection connection;

    RemoveAttributesRunnable(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.eventQueue.acknowledgeIds(connection.getEnrolledIds());
        connection.requestSender.markDirty();
    }
}
