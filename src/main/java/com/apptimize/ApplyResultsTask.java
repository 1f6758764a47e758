/*
 * Captures everything applyIfNewer needs, all fixed at construction, so the reprocessing can run
 * later on whichever executor receives this task. The callback runs after applyIfNewer returns,
 * whether or not anything was applied. It is not in a finally block, so an exception from
 * applyIfNewer skips it.
 */
package com.apptimize;

import java.util.Set;

/**
 * Processes the stored metadata again (attributes or enabled experiments changed), then runs the callback.
 */
final class ApplyResultsTask implements Runnable {
    private final ExperimentSyncManager manager;
    private final Experiment proposed;
    private final ResultsV3 results;
    private final SyncRecord record;
    private final Set<Long> pending;
    private final EvalContext context;
    private final Runnable callback;

    ApplyResultsTask(ExperimentSyncManager manager, Experiment proposed, ResultsV3 results, SyncRecord record,
                     Set<Long> pending, EvalContext context, Runnable callback) {
        this.manager = manager;
        this.proposed = proposed;
        this.results = results;
        this.record = record;
        this.pending = pending;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        ExperimentSyncManager.applyIfNewer(manager, proposed, results, record, pending, context);
        callback.run();
    }
}
