/*
 * Gathers into one set the keys that each condition reports for the given EvalContext, across
 * every node passed to collect. Only RuleHolder nodes add anything, and they contribute from both
 * their filters and their overrides. The static keys accessor returns the live set, in which
 * repeated keys appear once.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Collects the segment-list URLs that the conditions of metadata nodes name, in a context. */
final class AttributeCollector {
    private final EvalContext context;
    private final Set<String> keys = new HashSet<String>();

    AttributeCollector(EvalContext context) {
        this.context = context;
    }

    /** Adds the URLs named by the node's conditions, if it has any. */
    void collect(Object node) {
        if (node instanceof RuleHolder) {
            RuleHolder holder = (RuleHolder) node;
            add(holder.getFilters());
            add(holder.getOverrides());
        }
    }

    private void add(List<Condition> conditions) {
        // A null list is skipped, so a holder may return null for either list.
        if (conditions == null) {
            return;
        }
        for (Condition condition : conditions) {
            keys.addAll(condition.keysFor(context));
        }
    }

    static Set<String> keys(AttributeCollector collector) {
        return collector.keys;
    }
}
