/*
 * Each accept hands the node to the collector and answers false, whatever the node type; what is
 * kept is decided by the collector itself.
 */
package com.apptimize;

/** Walks metadata for an AttributeCollector: hands it every node and accepts none. */
final class CollectorFilter extends AcceptAllVisitor {
    private final AttributeCollector collector;

    CollectorFilter(AttributeCollector collector) {
        this.collector = collector;
    }

    /**
     * All eight overloads share this one method, so the collect-then-refuse rule lives in one
     * place.
     */
    private boolean collect(Object node) {
        collector.collect(node);
        return false;
    }

    @Override public boolean accept(Experiment experiment) { return collect(experiment); }
    @Override public boolean accept(Variant variant) { return collect(variant); }
    @Override public boolean accept(Experiment2 experiment) { return collect(experiment); }
    @Override public boolean accept(Debug value) { return collect(value); }
    @Override public boolean accept(Goal goal) { return collect(goal); }
    @Override public boolean accept(Segment segment) { return collect(segment); }
    @Override public boolean accept(StateSnapshot snapshot) { return collect(snapshot); }
    @Override public boolean accept(EventTrigger trigger) { return collect(trigger); }
}
