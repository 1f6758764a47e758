/*
 * Collects goal names in a set, so a duplicate counts once. build returns an unmodifiable copy, so
 * later addGoal calls do not change an earlier result.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Gathers the goal event names of the variants in effect. */
final class MetricsBuilder {
    private final Set<String> goals = new HashSet<String>();

    private MetricsBuilder() {
    }

    static MetricsBuilder create() {
        return new MetricsBuilder();
    }

    MetricsBuilder addGoal(String name) {
        goals.add(name);
        return this;
    }

    Set<String> build() {
        return Collections.unmodifiableSet(new HashSet<String>(goals));
    }
}
