/*
 * A thread-safe count and goal set: every access synchronizes on the instance, CounterSource
 * increments the count, and record replaces the goals.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Counts the metadata that has passed the preparers in this run (targeting reads the count) and keeps
 * the goal event names of the variants chosen last.
 */
final class Counter implements MetricsSink {
    private int value;
    private Set<String> goals = Collections.emptySet();

    synchronized int getValue() {
        return value;
    }

    synchronized void increment() {
        value++;
    }

    @Override
    public synchronized void record(Set<String> goals) {
        // Stores a read-only copy, so later changes to the caller's set do not leak in, and each
        // call replaces the goals rather than merging them.
        this.goals = Collections.unmodifiableSet(new HashSet<>(goals));
    }

    synchronized Set<String> getGoals() {
        return goals;
    }
}
