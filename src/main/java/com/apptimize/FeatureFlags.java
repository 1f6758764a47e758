/*
 * Holds an immutable copy of the flag map and the per-test assignments computed from a fixed seed.
 * track replaces the assignments wholesale with the result of Variant.assign, and getAssignments
 * reads them under the same lock.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's feature flags and the variant each allocated test assigns to this install (drawn from a fixed seed).
 */
final class FeatureFlags {
    private final long seed;
    private final Map<String, Boolean> flags;
    /**
     * Empty until track has run at least once.
     */
    private Map<Long, Long> assignments = Collections.emptyMap();

    FeatureFlags(long seed, Map<String, Boolean> flags) {
        this.seed = seed;
        // Copied, so later changes to the caller's map have no effect here.
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
    }

    Map<String, Boolean> getFlags() {
        return flags;
    }

    synchronized void track(List<Variant> allocations, EvalContext context) {
        // A new unmodifiable map replaces the old one on each call; the same seed is passed every
        // time.
        assignments = Collections.unmodifiableMap(Variant.assign(allocations, seed));
    }

    synchronized Map<Long, Long> getAssignments() {
        return assignments;
    }
}
