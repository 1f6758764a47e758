/*
 * For each experiment the in-effect filter accepts, adds every goal name to the shared
 * MetricsBuilder. Set the filter through setInEffect before visiting. Rejected experiments add
 * nothing.
 */
package com.apptimize;

/** Adds the goals of the variants in effect to a MetricsBuilder. */
final class MetricsVisitor extends AcceptAllVisitor {
    private final MetricsBuilder metrics;
    private CombinedFilter inEffect;

    MetricsVisitor(MetricsBuilder metrics) {
        this.metrics = metrics;
    }

    static CombinedFilter setInEffect(MetricsVisitor visitor, CombinedFilter inEffect) {
        visitor.inEffect = inEffect;
        return inEffect;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        if (!inEffect.accept(experiment)) {
            return false;
        }
        for (Goal goal : experiment.getGoals()) {
            metrics.addGoal(goal.getName());
        }
        return true;
    }
}
