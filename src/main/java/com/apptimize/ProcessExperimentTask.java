/*
 * Runnable that takes the manager's lock and drops its record when the manager already holds a
 * different record whose content version is newer than this task's. Otherwise it makes its record
 * the active source and processes the result with that record.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the preparers: stores the new metadata record and processes it, unless a newer record came in meanwhile.
 */
final class ProcessExperimentTask implements Runnable {
    private final ExperimentSyncManager manager;
    private final int version;
    private final SyncRecord record;
    private final Experiment experiment;
    private final ResultsV3 results;
    private final Set<Long> pending;
    private final EvalContext context;

    ProcessExperimentTask(ExperimentSyncManager manager, int version, SyncRecord record, Experiment experiment,
                          ResultsV3 results, Set<Long> pending, EvalContext context) {
        this.manager = manager;
        this.version = version;
        this.record = record;
        this.experiment = experiment;
        this.results = results;
        this.pending = pending;
        this.context = context;
    }

    @Override
    public void run() {
        synchronized (manager) {
            SyncRecord current = manager.getCurrentRecord();
            // Equal versions, the same record, or no current record all go ahead: a current
            // version of 5 against this task's 4 returns, while 4 against 4 is processed. Holding
            // the lock across the check and the processing keeps another task from swapping
            // records in between.
            if (current != null && current != record && current.getContent().getVersion() > version) {
                return;
            }
            manager.activeSource.setRecord(record);
            ExperimentSyncManager.processResult(manager, experiment, results, record, pending, context);
        }
    }
}
