/*
 * Unchecked, with or without a cause, so data errors propagate without throws clauses.
 */
package com.apptimize;

/** Thrown when the SDK's own data (metadata, stored state) cannot be used. */
public class ApptimizeException extends RuntimeException {
    public ApptimizeException(String message) {
        super(message);
    }

    public ApptimizeException(String message, Throwable cause) {
        super(message, cause);
    }
}
