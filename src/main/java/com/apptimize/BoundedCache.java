/*
 * A least-recently-used map guarded by its own lock. The LinkedHashMap keeps access order, so get
 * moves an entry to the end, and each put drops the eldest entry once the size exceeds the
 * capacity. For example, with capacity 2, put a, put b, get a, put c evicts b.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries, dropping the least recently used.
 */
final class BoundedCache<K, V> {
    private final Map<K, V> map;

    BoundedCache(final int capacity) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    synchronized V get(K key) {
        return map.get(key);
    }

    synchronized void put(K key, V value) {
        map.put(key, value);
    }
}
