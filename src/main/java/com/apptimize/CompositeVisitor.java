/*
 * Each accept uses the non-short-circuit &, so the second visitor is called even after the first
 * one refuses. Both visitors see every node, and the result is true only when both answer true.
 */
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
    public boolean accept(Experiment experiment) {
        // With && a refusal by the first visitor would hide the node from the second, so a
        // collector placed second would miss it.
        return first.accept(experiment) & second.accept(experiment);
    }

    @Override
    public boolean accept(Variant variant) {
        return first.accept(variant) & second.accept(variant);
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        return first.accept(experiment) & second.accept(experiment);
    }

    @Override
    public boolean accept(Debug value) {
        return first.accept(value) & second.accept(value);
    }

    @Override
    public boolean accept(Goal goal) {
        return first.accept(goal) & second.accept(goal);
    }

    @Override
    public boolean accept(Segment segment) {
        return first.accept(segment) & second.accept(segment);
    }

    @Override
    public boolean accept(StateSnapshot snapshot) {
        return first.accept(snapshot) & second.accept(snapshot);
    }

    @Override
    public boolean accept(EventTrigger trigger) {
        return first.accept(trigger) & second.accept(trigger);
    }
}
