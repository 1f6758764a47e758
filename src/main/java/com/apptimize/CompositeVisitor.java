package com.apptimize;

/** Hands each node to two visitors; goes on only if both do. */
final class CompositeVisitor implements Visitor {
    private final Visitor first;
    private final Visitor second;

    CompositeVisitor(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(Experiment w) {
        return first.accept(w) & second.accept(w);
    }

    @Override
    public boolean accept(Variant w) {
        return first.accept(w) & second.accept(w);
    }

    @Override
    public boolean accept(Experiment2 w) {
        return first.accept(w) & second.accept(w);
    }

    @Override
    public boolean accept(Debug w) {
        return first.accept(w) & second.accept(w);
    }

    @Override
    public boolean accept(Goal w) {
        return first.accept(w) & second.accept(w);
    }

    @Override
    public boolean accept(Segment w) {
        return first.accept(w) & second.accept(w);
    }

    @Override
    public boolean accept(StateSnapshot w) {
        return first.accept(w) & second.accept(w);
    }

    @Override
    public boolean accept(EventTrigger w) {
        return first.accept(w) & second.accept(w);
    }
}
