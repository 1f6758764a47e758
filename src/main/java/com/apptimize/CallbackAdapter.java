/*
 * Forwards each published Experiment unchanged to Connection.trackEventObject, on whatever thread
 * the publisher delivers it.
 */
package com.apptimize;

/**
 * Hands the metadata a publisher publishes to the connection.
 */
final class CallbackAdapter extends EventListener<Experiment> {
    private final Connection connection;

    CallbackAdapter(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void onEvent(Experiment experiment) {
        connection.trackEventObject(experiment);
    }
}
