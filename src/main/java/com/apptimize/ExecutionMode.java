/*
 * Two reasons for waiting on metadata, each carrying the fixed message that getMessage returns for
 * the log.
 */
package com.apptimize;

/** Why the SDK waits for metadata; the message is logged when the wait runs out. */
enum ExecutionMode {
    START("metadata not received before start returned"),
    RUN_TEST("metadata not received before the test ran");

    private final String message;

    ExecutionMode(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
