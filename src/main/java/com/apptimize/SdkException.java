/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package com.apptimize;

/**
 * A stored configuration that cannot be read.
 */
final class SdkException extends Exception {
    SdkException(String message) {
        super(message);
    }
}
