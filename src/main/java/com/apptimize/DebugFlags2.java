/*
 * Builds pass-through converters whose source type and target type are the same class.
 */
package com.apptimize;

/**
 * Identity type converters, for property values that keep their JSON type.
 */
final class DebugFlags2 {
    static <T> TypeConverter<T, T> forType(final Class<T> type) {
        return new TypeConverter<T, T>() {
            @Override
            public Class<T> getSourceType() {
                return type;
            }

            @Override
            public Class<T> getTargetType() {
                return type;
            }

            // Decoding and encoding both return the given object itself, null included, so the
            // property keeps the value as it was read.
            @Override
            public T decode(T value) {
                return value;
            }

            @Override
            public T encode(T value) {
                return value;
            }
        };
    }
}
