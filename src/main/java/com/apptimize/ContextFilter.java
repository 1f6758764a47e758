/*
 * Decides which experiment nodes survive a traversal by checking their conditions against one
 * EvalContext.
 */
package com.apptimize;

import java.util.List;

/**
 * Filter: a node passes when all its targeting conditions hold in the context; a variant also needs to be
 * the one assigned to its test, when the test has an assignment. The metadata root always passes (its
 * conditions only gate the conditional bundles).
 */
final class ContextFilter extends AcceptAllVisitor {
    private final EvalContext context;

    ContextFilter(EvalContext context) {
        this.context = context;
    }

    /** @return whether every condition evaluates to true */
    boolean allMatch(List<Condition> conditions) {
        for (Condition condition : conditions) {
            // Only an exact Boolean TRUE counts: a null or non-boolean result fails the whole
            // list, while an empty list passes.
            if (!Boolean.TRUE.equals(condition.evaluate(context))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        Long assigned = experiment.getTestId() == null ? null : context.getAssignments().get(experiment.getTestId());
        // Example: with assignments {5→12}, variant 12 of test 5 passes if its filters match and
        // variant 13 is rejected. A test that is absent from the map lets any matching variant
        // through.
        return allMatch(experiment.getFilters()) && (assigned == null || assigned == experiment.getId());
    }

    @Override
    public boolean accept(Debug value) {
        return !(value instanceof RuleHolder) || allMatch(((RuleHolder) value).getFilters());
    }
}
