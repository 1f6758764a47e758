/*
 * Filter visitor that remembers the variant (Experiment2) being walked. It lets a value through
 * only when the value has override conditions of its own or its variant does. An Experiment node
 * clears the variant, so values reached later are not credited to the previous variant.
 */
package com.apptimize;

/**
 * Filter for local overrides: a value passes when it, or the variant it is in, has override conditions.
 * Keeps track of the variant the walk is in.
 */
final class OverrideEvaluator extends AcceptAllVisitor {
    private Experiment2 current;

    /** @return the variant whose values are being walked, null outside of one */
    Experiment2 getCurrent() {
        return current;
    }

    @Override
    public boolean accept(Experiment experiment) {
        current = null;
        return true;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        current = experiment;
        return true;
    }

    @Override
    public boolean accept(Debug value) {
        return (value instanceof RuleHolder && !((RuleHolder) value).getOverrides().isEmpty())
                || (current != null && !current.getOverrides().isEmpty());
    }
}
