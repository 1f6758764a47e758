/*
 * Visitor that picks the override conditions for each value node the walk hands it: the value's
 * own if it is a RuleHolder with any, else those of the variant the OverrideEvaluator is in. When
 * the context filter says they all hold, it records the value into the caller's maps or bundle
 * list. Both static setters must be called before the walk, because the evaluator and the context
 * are dereferenced on every value.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the local overrides: the values (and bundles) whose override conditions, or those of their
 * variant, all hold in the context.
 */
final class OverrideCollector extends AcceptAllVisitor {
    private final Map<String, ExperimentValue> values;
    private final Map<String, Long> experimentIds;
    private final List<UpdateBundle> bundles;
    private OverrideEvaluator evaluator;
    private ContextFilter context;

    OverrideCollector(Map<String, ExperimentValue> values, Map<String, Long> experimentIds,
                      List<UpdateBundle> bundles, Config config) {
        this.values = values;
        this.experimentIds = experimentIds;
        this.bundles = bundles;
    }

    static OverrideEvaluator setEvaluator(OverrideCollector collector, OverrideEvaluator evaluator) {
        collector.evaluator = evaluator;
        return evaluator;
    }

    static ContextFilter setContext(OverrideCollector collector, ContextFilter context) {
        collector.context = context;
        return context;
    }

    @Override
    public boolean accept(Debug value) {
        Experiment2 owner = evaluator.getCurrent();
        List<Condition> conditions = value instanceof RuleHolder ? ((RuleHolder) value).getOverrides() : null;
        // A RuleHolder whose list is empty falls back to its variant's conditions, the same
        // fallback OverrideEvaluator uses to let the value through.
        if ((conditions == null || conditions.isEmpty()) && owner != null) {
            conditions = owner.getOverrides();
        }
        // An empty or absent list is rejected before the context is asked, so a value without
        // override conditions is never collected.
        if (conditions == null || conditions.isEmpty() || !context.allMatch(conditions)) {
            return false;
        }
        if (value instanceof ExperimentValue) {
            String key = ((ExperimentValue) value).getKey();
            // A later match for the same key replaces the earlier one. The experiment id is
            // written only when the value sits in a variant, so a replacing value outside one
            // leaves the previous id in place.
            values.put(key, (ExperimentValue) value);
            if (owner != null) {
                experimentIds.put(key, owner.getId());
            }
        } else if (value instanceof BundleValue) {
            bundles.add(((BundleValue) value).getBundle());
        }
        return true;
    }
}
