/*
 * Builds and walks a tree of PendingBatch nodes keyed by EventRecord paths. addPath inserts a path
 * and its changes under a version, sharing nodes whose head record is equal; update(version)
 * prunes nodes and stamps the generation; resolve builds a fresh level from the nodes whose record
 * matches a descriptor, merging their children and their changes. Each level is a new object, so
 * walking down never alters the level it came from, and the typed getters filter the merged change
 * list by class.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The change tree keyed by view path: the nodes (one per path record) that apply at one level,
 * and the changes that reached this level. The tracker holds the root; each monitored view
 * resolves its own level from its parent's.
 */
final class ExperimentSelector {
    /**
     * One shared instance; every call to empty() returns this same object.
     */
    private static final ExperimentSelector EMPTY = new ExperimentSelector();

    private final List<PendingBatch> batches = new ArrayList<PendingBatch>();
    private final List<Change> items = new ArrayList<Change>();
    /**
     * The version last passed to update, copied into each level that resolve builds so child
     * levels report the same generation.
     */
    private Integer generation = 0;

    static ExperimentSelector newInstance() {
        return new ExperimentSelector();
    }

    static ExperimentSelector empty() {
        return EMPTY;
    }

    Integer getGeneration() {
        return generation;
    }

    /** Adds the changes under the path {@code key}, from {@code keyIndex} on, for the given version. */
    void addPath(List<EventRecord> key, List<Change> changes, int keyIndex, int version) {
        // A path of length zero, or an index at or past its end, adds nothing.
        if (keyIndex >= key.size()) {
            return;
        }
        final EventRecord head = key.get(keyIndex);
        // Linear search for a node whose head record is equal; the matching node takes the rest of
        // the path, so paths [A,B] and [A,C] share one node for A.
        for (PendingBatch batch : batches) {
            if (batch.getEvent().equals(head)) {
                batch.collect(key, changes, keyIndex + 1, version);
                return;
            }
        }
        // No equal head found, so a new node is built from the remaining records (a subList view
        // of key) plus the changes and version.
        batches.add(PendingBatch.create(key.subList(keyIndex + 1, key.size()), changes, head, version));
    }

    /** Drops the nodes that hold nothing of the given version; true if anything is left. */
    boolean update(int version) {
        final Iterator<PendingBatch> iterator = batches.iterator();
        while (iterator.hasNext()) {
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // loop runs.
            if (!iterator.next().update(version)) {
                iterator.remove();
            }
        }
        generation = version;
        return !batches.isEmpty();
    }

    /**
     * The level below the node records that match {@code descriptor}: their child nodes and their
     * changes. The property changes are handed to {@code context} when it is a view's value map.
     */
    ExperimentSelector resolve(EventRecord descriptor, MatchContext context) {
        final ExperimentSelector result = new ExperimentSelector();
        result.generation = generation;
        for (PendingBatch batch : batches) {
            // Any count of zero or more counts as a match; when several nodes match, their
            // children and changes are appended in list order into one level.
            if (batch.getEvent().countMatches(descriptor, context) >= 0) {
                result.batches.addAll(batch.getChildren().batches);
                result.items.addAll(batch.getChanges());
            }
        }
        // The merged property changes are pushed into the context only when it is a ValueMap;
        // other contexts get the level alone.
        if (context instanceof ValueMap) {
            ((ValueMap) context).setValues(result.getEffects());
        }
        return result;
    }

    boolean isEmpty() {
        return batches.isEmpty() && items.isEmpty();
    }

    /** The changes that apply at this level. */
    List<Change> getAllItems() {
        return items;
    }

    /** The view-event triggers among the changes. */
    List<ViewEventTrigger> getTriggers() {
        final List<ViewEventTrigger> result = new ArrayList<ViewEventTrigger>();
        for (Change change : items) {
            if (change instanceof ViewEventTrigger) {
                result.add((ViewEventTrigger) change);
            }
        }
        return result;
    }

    /** The property changes among the changes. */
    List<UnitEffect> getEffects() {
        final List<UnitEffect> result = new ArrayList<UnitEffect>();
        for (Change change : items) {
            if (change instanceof UnitEffect) {
                result.add((UnitEffect) change);
            }
        }
        return result;
    }

    /** A hash of the changes at this level, null when there are none. */
    Integer getChangesHash() {
        // List.hashCode depends on the order and hash of each change, so the same changes in
        // another order give a different hash; null marks a level with no changes.
        return items.isEmpty() ? null : items.hashCode();
    }
}
