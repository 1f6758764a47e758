package com.apptimize;

/** Walks metadata for an AttributeCollector: hands it every node and accepts none. */
final class CollectorFilter extends AcceptAllVisitor {
    private final AttributeCollector collector;

    CollectorFilter(AttributeCollector collector) {
        this.collector = collector;
    }

    private boolean collect(Object node) {
        collector.collect(node);
        return false;
    }

    @Override public boolean accept(Experiment w) { return collect(w); }
    @Override public boolean accept(Variant w) { return collect(w); }
    @Override public boolean accept(Experiment2 w) { return collect(w); }
    @Override public boolean accept(Debug w) { return collect(w); }
    @Override public boolean accept(Goal w) { return collect(w); }
    @Override public boolean accept(Segment w) { return collect(w); }
    @Override public boolean accept(StateSnapshot w) { return collect(w); }
    @Override public boolean accept(EventTrigger w) { return collect(w); }
}
