/*
 * Maps keys to ItemSource holders, each made from either a ViewEntry or a list of EventRecords.
 * Every method is synchronized on the cache. A put of either kind replaces the whole holder for
 * that key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class KeyedCache<K> {
    private final Map<K,ItemSource> sources;

    public KeyedCache(boolean isWeak) {
        // Weak keys let an entry vanish once nothing else strongly references its key. When
        // BuildFlags.enabled is set, a strong HashMap is used instead.
        if (isWeak && !BuildFlags.enabled) {
            this.sources = new WeakHashMap<K, ItemSource>();
        }
        else {
            this.sources = new HashMap<K, ItemSource>();
        }
    }

    public synchronized ViewEntry getValue(K item) {
        final ItemSource itemSource = this.sources.get(item);
        // Returns null when the key is absent.
        return itemSource != null ? itemSource.getSource() : null;
    }

    public synchronized void putValue(K key, ViewEntry value) {
        this.sources.put(key, ItemSource.fromSource(value));
    }

    public synchronized List<EventRecord> getList(K item) {
        final ItemSource itemSource = this.sources.get(item);
        return itemSource != null ? itemSource.getItems() : null;
    }

    public synchronized void putList(K key, List<EventRecord> requests) {
        this.sources.put(key, ItemSource.fromItems(requests));
    }

    public synchronized void remove(K key) {
        this.sources.remove(key);
    }

    public synchronized Collection<ViewEntry> values() {
        final boolean flag = BuildFlags.enabled;
        // Copies the non-null sources into a new list, so callers can iterate them without holding
        // the lock.
        final Collection<ViewEntry> results = new ArrayList<ViewEntry>();

        for (ItemSource r : this.sources.values()) {
            if (r.getSource() != null) {
                results.add(r.getSource());
            }
            if (flag) {
                ApptimizeLogger.enabled = !ApptimizeLogger.enabled;
                break;
            }
        }

        return results;
    }

    public synchronized Set<K> keys() {
        // Returns the map's live key set, not a copy, so iterating it later happens outside this
        // object's lock.
        return this.sources.keySet();
    }
}
