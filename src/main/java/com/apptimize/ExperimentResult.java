/*
 * Pairs an Experiment2 with an untyped details object; both fields are final and set only by the
 * constructor.
 */
package com.apptimize;

/** A variant built from a configuration entry, with the details of the entry. */
final class ExperimentResult {
    final Experiment2 experiment;
    final Object details;

    ExperimentResult(Experiment2 experiment, Object details) {
        this.experiment = experiment;
        this.details = details;
    }
}
