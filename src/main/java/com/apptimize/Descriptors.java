/*
 * Converts integral numbers in a map to Integer in place.
 */
package com.apptimize;

import java.util.Map;

/**
 * Brings record values read from JSON to the types records built in code hold.
 */
final class Descriptors {
    /** Integral numbers that fit an int become Integer, as positions and indexes are. */
    static void normalize(Map<String, Object> map) {
        // Changing values through entry.setValue is allowed during iteration because no keys are
        // added or removed.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            final Object value = entry.getValue();
            if (value instanceof Long || value instanceof Short || value instanceof Byte) {
                final long number = ((Number) value).longValue();
                // Only values within int range change: Long 42 becomes Integer 42, while Long
                // 5000000000 stays a Long. Integers and doubles are left as they are.
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    entry.setValue((int) number);
                }
            }
        }
    }
}
