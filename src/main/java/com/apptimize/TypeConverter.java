package com.apptimize;

/**
 * A bidirectional mapping between a source type and a target type.
 */
public interface TypeConverter<S, T> {
    /**
     * The source type.
     */
    Class<S> getSourceType();

    /**
     * The target type.
     */
    Class<? extends T> getTargetType();

    /**
     * Converts a source value to a target value.
     */
    T decode(S value);

    /**
     * Converts a target value to a source value.
     */
    S encode(T value);
}
