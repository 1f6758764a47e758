package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class PendingBatch {
    private ExperimentSelector tracker;
    private List<Change> changeData;
    private EventRecord event;
    private int offset;

    public PendingBatch(EventRecord event) {
        this.event = event;
        this.changeData = new ArrayList<Change>();
        this.tracker = ExperimentSelector.newInstance();
    }

    public static PendingBatch create(List<EventRecord> key, List<Change> changeData,
                                      EventRecord entry, int version) {
        PendingBatch batch = new PendingBatch(entry);
        batch.collect(key, changeData, 0, version);
        return batch;
    }

    private void addItems(List<Change> changeData, int version) {
        if (this.offset < version) {
            this.changeData = new ArrayList<Change>(changeData);
        } else {
            this.changeData.addAll(changeData);
        }
    }

    public void collect(List<EventRecord> key, List<Change> changeData, int keyIndex, int version) {
        if (keyIndex == key.size()) {
            this.addItems(changeData, version);
            this.offset = version;
            return;
        }
        this.tracker.addPath(key, changeData, keyIndex, version);
    }

    EventRecord getEvent() {
        return event;
    }

    List<Change> getChanges() {
        return changeData;
    }

    ExperimentSelector getChildren() {
        return tracker;
    }

    public boolean update(int version) {
        boolean sameVersion = version == this.offset;
        if (!sameVersion && !this.changeData.isEmpty()) {
            // Version doesn't match: clear associated change data.
            this.changeData = new ArrayList<Change>();
        }
        boolean matches = this.tracker.update(version) || sameVersion;
        if (matches) {
            this.offset = version;
        }
        return matches;
    }
}
