/*
 * Walks the experiments and, for each one that passes both the id filter and the context filter,
 * adds to one set the keys of its ExperimentValue entries. Set both filters through setIds and
 * setContext before the visit, or accept throws NullPointerException. getKeys returns the live
 * set, not a copy.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the keys of the values that the variants in effect define. */
final class KeyCollector extends AcceptAllVisitor {
    private final Set<String> keys = new HashSet<String>();
    private IdFilter ids;
    private ContextFilter context;

    static IdFilter setIds(KeyCollector collector, IdFilter ids) {
        collector.ids = ids;
        return ids;
    }

    static ContextFilter setContext(KeyCollector collector, ContextFilter context) {
        collector.context = context;
        return context;
    }

    static Set<String> getKeys(KeyCollector collector) {
        return collector.keys;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        if (!ids.accept(experiment) || !context.accept(experiment)) {
            return false;
        }
        for (Debug value : experiment.getValues()) {
            // Entries that are not ExperimentValues are skipped. The context filter is applied
            // again to each value, so a value the context rejects adds no key even though its
            // experiment passed.
            if (value instanceof ExperimentValue && context.accept(value)) {
                keys.add(((ExperimentValue) value).getKey());
            }
        }
        return true;
    }
}
