/*
 * Immutable result of processing one metadata record: the source record, plus maps and sets
 * computed from it, each wrapped unmodifiable at construction. The wrappers are views rather than
 * copies, so whoever built the collections must not change them afterwards, or the change would
 * show through. The getters return these views directly.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of processing one metadata record: chosen values and code-block variants, experiment ids by name,
 * enrolled experiment ids, keys used, and the visual-change bundles to apply.
 */
final class SyncState {
    private final SyncRecord state;
    private final Map<String, ExperimentValue> values;
    private final Map<String, ExperimentValue> fragments;
    private final Map<String, Long> experimentIds;
    private final Set<Long> enrolledIds;
    private final Set<String> keys;
    private final List<UpdateBundle> bundles;

    SyncState(SyncRecord state, Map<String, ExperimentValue> values, Map<String, ExperimentValue> fragments,
              Map<String, Long> experimentIds, Set<Long> enrolledIds, Set<String> keys, List<UpdateBundle> bundles) {
        this.state = state;
        // None of the collections may be null, because Collections.unmodifiableMap,
        // unmodifiableSet and unmodifiableList throw NullPointerException on null; SyncStateParser
        // passes empty collections for the same reason.
        this.values = Collections.unmodifiableMap(values);
        this.fragments = Collections.unmodifiableMap(fragments);
        this.experimentIds = Collections.unmodifiableMap(experimentIds);
        this.enrolledIds = Collections.unmodifiableSet(enrolledIds);
        this.keys = Collections.unmodifiableSet(keys);
        this.bundles = Collections.unmodifiableList(bundles);
    }

    SyncRecord getState() {
        return state;
    }

    Map<String, ExperimentValue> getValues() {
        return values;
    }

    Map<String, ExperimentValue> getFragments() {
        return fragments;
    }

    Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    Set<String> getKeys() {
        return keys;
    }

    List<UpdateBundle> getBundles() {
        return bundles;
    }
}
