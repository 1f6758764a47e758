/*
 * Static helpers that are never instantiated: one counts non-null arguments, the other keeps only
 * the map entries of one type.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Small helpers for the maps and values read from condition metadata. */
final class MapUtil {
    private MapUtil() {
    }

    /** @return how many of the given values are not null */
    static int countNonNull(Object... values) {
        // For countNonNull(1, null, "a") the count is 2; with no arguments it is 0.
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /** @return the entries whose value is of the given type (others are left out) */
    static <T> Map<String, T> castValues(Map<?, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (type.isInstance(entry.getValue())) {
                // Null values are left out because isInstance(null) is false. Keys become strings
                // through String.valueOf, so keys 1 and "1" collide and the later entry in
                // iteration order wins.
                result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
            }
        }
        return result;
    }
}
