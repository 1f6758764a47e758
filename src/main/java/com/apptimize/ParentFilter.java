/*
 * Filter visitor that gives every node kind the same answer: pass if no walk is set, else whatever
 * the walk's isParentAccepted reports. Chained into a walk, it makes a node pass only when the
 * walk accepted its parent. setWalk must be called before the walk for this to take effect.
 */
package com.apptimize;

/** Filter: a node passes only when its parent got through the walk it is part of. */
final class ParentFilter extends AcceptAllVisitor {
    private SnapshotVisitor walk;

    static SnapshotVisitor setWalk(ParentFilter filter, SnapshotVisitor walk) {
        filter.walk = walk;
        return walk;
    }

    private boolean parentPassed() {
        // With no walk set, every node passes, so the filter has no effect until setWalk is
        // called.
        return walk == null || walk.isParentAccepted();
    }

    @Override
    public boolean accept(Experiment w) {
        return parentPassed();
    }

    @Override
    public boolean accept(Variant w) {
        return parentPassed();
    }

    @Override
    public boolean accept(Experiment2 w) {
        return parentPassed();
    }

    @Override
    public boolean accept(Debug w) {
        return parentPassed();
    }

    @Override
    public boolean accept(Goal w) {
        return parentPassed();
    }

    @Override
    public boolean accept(Segment w) {
        return parentPassed();
    }

    @Override
    public boolean accept(StateSnapshot w) {
        return parentPassed();
    }

    @Override
    public boolean accept(EventTrigger w) {
        return parentPassed();
    }
}
