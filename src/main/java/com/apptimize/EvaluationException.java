/*
 * Checked exception that carries only a message, with no cause and no metadata attached.
 */
package com.apptimize;

/** Thrown when a condition cannot be evaluated against the metadata it refers to. */
final class EvaluationException extends Exception {
    EvaluationException(String message) {
        super(message);
    }
}
