/*
 * Thin wrapper whose only check delegates to the dispatcher's assertResumed; it holds no other
 * state.
 */
package com.apptimize;

/**
 * Checks for the ViewSnapshotter that views are drawn inside the UI dispatcher's run with a resumed activity.
 */
final class Reporter {
    private final UiDispatcher dispatcher;

    Reporter(UiDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void checkState() {
        dispatcher.assertResumed();
    }
}
