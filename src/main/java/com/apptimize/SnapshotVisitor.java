/*
 * Walks a metadata tree depth-first, offering each node to every registered filter and then, if
 * all of them accepted it, to the inner visitor. Every accept overload funnels into walk. walk
 * records the node's verdict on a stack before it recurses into the children, so filters that call
 * isParentAccepted see the verdict of the node directly above. Filters must be added with
 * addFilter before the walk starts, and the stack is empty again once the root's walk returns.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Walks the metadata tree depth-first. A node goes to the inner visitor when every filter accepts it
 * (every filter is asked, so filters that track the position see each node); the children are walked
 * in any case, and a ParentFilter lets a node through only when its parent got through.
 */
class SnapshotVisitor implements Visitor {
    private final Visitor inner;
    private final List<Visitor> filters = new ArrayList<Visitor>();
    /**
     * Verdicts of the nodes currently being walked, innermost on top; one is pushed before a
     * node's children are visited and popped after them, even when a child throws.
     */
    private final Deque<Boolean> passed = new ArrayDeque<Boolean>();

    /**
     * @param appId the app whose metadata is walked
     * @param inner the visitor the nodes that pass are handed to
     */
    SnapshotVisitor(String appId, Visitor inner) {
        this.inner = inner;
    }

    SnapshotVisitor addFilter(Visitor filter) {
        filters.add(filter);
        return this;
    }

    /** @return whether the parent of the node being filtered got through (true for the root) */
    boolean isParentAccepted() {
        return passed.isEmpty() || passed.peek();
    }

    private boolean walk(Visitable node) {
        boolean accepted = true;
        for (Visitor filter : filters) {
            // Uses &= rather than && so that every filter still sees the node after an earlier
            // filter has rejected it.
            accepted &= node.accept(filter);
        }
        if (accepted) {
            // The inner visitor's own return value becomes the verdict, so a node it declines
            // counts as not passed for its children.
            accepted = node.accept(inner);
        }
        passed.push(accepted);
        try {
            // Children are dispatched back through this visitor, so each one re-enters walk
            // through its matching accept overload.
            for (Visitable child : node.getChildren()) {
                child.accept(this);
            }
        } finally {
            passed.pop();
        }
        return accepted;
    }

    @Override
    public boolean accept(Experiment experiment) {
        return walk(experiment);
    }

    @Override
    public boolean accept(Variant variant) {
        return walk(variant);
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        return walk(experiment);
    }

    @Override
    public boolean accept(Debug value) {
        // A Debug value that is not itself Visitable is neither walked nor passed on, and yields
        // false.
        return value instanceof Visitable && walk((Visitable) value);
    }

    @Override
    public boolean accept(Goal goal) {
        return walk(goal);
    }

    @Override
    public boolean accept(Segment segment) {
        return walk(segment);
    }

    @Override
    public boolean accept(StateSnapshot snapshot) {
        return walk(snapshot);
    }

    @Override
    public boolean accept(EventTrigger trigger) {
        return walk(trigger);
    }
}
