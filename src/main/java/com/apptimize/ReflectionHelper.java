/*
 * Non-instantiable holder of a Class constant that callers can test a caught exception against
 * with isInstance.
 */
package com.apptimize;

import android.os.TransactionTooLargeException;

/**
 * Platform classes the cross-process messaging checks for.
 */
final class ReflectionHelper {
    /** A send that failed with this may be tried again. */
    static final Class<? extends Exception> retryableExceptionClass = TransactionTooLargeException.class;

    private ReflectionHelper() {
    }
}
