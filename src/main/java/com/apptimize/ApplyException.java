/*
 * Wraps either a message or a cause; with only a cause, the message becomes the cause's
 * toString().
 */
package com.apptimize;

/**
 * Thrown when a value cannot be read from or applied to a view (unchecked).
 */
class ApplyException extends RuntimeException {
    ApplyException(String message) {
        super(message);
    }

    ApplyException(Throwable cause) {
        super(cause);
    }
}
