/*
 * Holds items in arrival order under one lock. add appends and drops from the front while the size
 * is above capacity, and drain returns a copy and empties the queue in one locked step, so no item
 * is lost or returned twice between the two.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Bounded queue of messages held until they can be sent; beyond the capacity the oldest is dropped.
 */
final class JsonQueue<T> {
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<T>();

    JsonQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        items.add(item);
        // With capacity 2, adding a, b, c leaves b, c; a capacity of zero or less keeps nothing.
        while (items.size() > capacity) {
            items.removeFirst();
        }
    }

    /**
     * Removes and returns everything queued, oldest first.
     */
    synchronized List<T> drain() {
        // The copy and the clear run under the same lock, so an add cannot fall between them.
        List<T> drained = new ArrayList<T>(items);
        items.clear();
        return drained;
    }
}
