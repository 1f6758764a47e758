/*
 * EventTracker that counts every call of a test in callCount and, per variant name, the calls that
 * took part. Both counts change only under the object's lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the participations in a test: the calls, and the participations per variant.
 */
final class ParticipantTracker extends EventTracker {
    long callCount;
    final Map<String, Long> variantCounts = new HashMap<String, Long>();

    ParticipantTracker(String name) {
        super(name);
    }

    /**
     * A call of the test that took part in the given variant (null: the call did not take part).
     */
    synchronized void participate(String variant) {
        track();
        // callCount grows even for a null variant, so it can exceed the sum of the per-variant
        // counts.
        callCount++;
        if (variant != null) {
            Long count = variantCounts.get(variant);
            variantCounts.put(variant, count == null ? 1 : count + 1);
        }
    }

    /**
     * @return the number of participations: the sum of the per-variant counts
     */
    synchronized long call() {
        // Computed on demand from variantCounts, so {A: 2, B: 3} gives 5; calls that took no part
        // are left out.
        long total = 0;
        for (Long count : variantCounts.values()) {
            total += count;
        }
        return total;
    }
}
