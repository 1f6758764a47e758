/*
 * Checked exception with only a message, thrown when drawing a view into a snapshot fails.
 */
package com.apptimize;

/**
 * A view could not be drawn into a snapshot.
 */
final class SnapshotException extends Exception {
    SnapshotException(String message) {
        super(message);
    }
}
