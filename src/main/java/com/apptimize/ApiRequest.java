/*
 * Subclasses supply the storage key through getName and convert in both directions. get may throw
 * JSONException while building the value to save, but set declares no exception.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * A value kept under a name in a data store: read for saving (get) and given back when loaded (set).
 */
abstract class ApiRequest<T> {
    abstract String getName();

    abstract T get() throws JSONException;

    abstract void set(T value);

    /** @return true when the value is never written (only read). */
    boolean isTransient() {
        return false;
    }
}
