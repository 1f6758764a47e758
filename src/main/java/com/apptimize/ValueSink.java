package com.apptimize;

/**
 * Takes the payloads of the changes that reached a view: the experiment is marked as run.
 */
final class ValueSink {
    private final ActivityViewTracker tracker;

    ValueSink(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    void accept(Object payload) {
        if (payload instanceof Number) {
            tracker.connection.activateExperimentById(((Number) payload).longValue());
        }
    }
}
