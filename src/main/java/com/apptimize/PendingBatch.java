/*
 * Node in a tree of change lists that is keyed by a sequence of EventRecord values. collect stores
 * the changes at this node once the key path is used up, and otherwise hands the path to the child
 * ExperimentSelector. Each node tracks a generation number. Changes added under a newer version
 * replace the stored list, while changes at the same or an older version are appended. update
 * clears changes whose generation differs from the given version and reports whether the children
 * or this node match it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class PendingBatch {
    private ExperimentSelector children;
    private List<Change> changeData;
    private EventRecord event;
    private int generation;

    public PendingBatch(EventRecord event) {
        this.event = event;
        this.changeData = new ArrayList<Change>();
        this.children = ExperimentSelector.newInstance();
    }

    public static PendingBatch create(List<EventRecord> key, List<Change> changeData,
                                      EventRecord entry, int version) {
        PendingBatch batch = new PendingBatch(entry);
        batch.collect(key, changeData, 0, version);
        return batch;
    }

    private void addItems(List<Change> changeData, int version) {
        // Example: with generation 3, version 4 replaces the list, while version 3 or 2 appends to
        // it.
        if (this.generation < version) {
            this.changeData = new ArrayList<Change>(changeData);
        } else {
            this.changeData.addAll(changeData);
        }
    }

    public void collect(List<EventRecord> key, List<Change> changeData, int keyIndex, int version) {
        if (keyIndex == key.size()) {
            this.addItems(changeData, version);
            this.generation = version;
            return;
        }
        // keyIndex is passed through unchanged, so the selector decides how the next key element
        // is consumed.
        this.children.addPath(key, changeData, keyIndex, version);
    }

    EventRecord getEvent() {
        return event;
    }

    List<Change> getChanges() {
        return changeData;
    }

    ExperimentSelector getChildren() {
        return children;
    }

    public boolean update(int version) {
        boolean sameVersion = version == this.generation;
        if (!sameVersion && !this.changeData.isEmpty()) {
            // Version doesn't match: clear associated change data.
            this.changeData = new ArrayList<Change>();
        }
        // children.update is evaluated before the || sameVersion check, so it runs even when this
        // node already matches.
        boolean matches = this.children.update(version) || sameVersion;
        if (matches) {
            this.generation = version;
        }
        return matches;
    }
}
