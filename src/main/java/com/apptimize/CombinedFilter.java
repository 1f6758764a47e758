/*
 * The three parts are set after construction through the static setters, each of which returns the
 * part it stored. All three must be set before accept is called, since accept calls them without a
 * null check.
 */
package com.apptimize;

/**
 * Filter: whether a variant or value is in effect: its parent got through, its conditions hold and its id
 * is among the enabled ones. The collectors ask it about the nodes they are handed.
 */
final class CombinedFilter extends AcceptAllVisitor {
    private ParentFilter parent;
    private ContextFilter context;
    private IdFilter ids;

    static ParentFilter setParent(CombinedFilter filter, ParentFilter parent) {
        filter.parent = parent;
        return parent;
    }

    static ContextFilter setContext(CombinedFilter filter, ContextFilter context) {
        filter.context = context;
        return context;
    }

    static IdFilter setIds(CombinedFilter filter, IdFilter ids) {
        filter.ids = ids;
        return ids;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        // An experiment must pass all three checks, and && stops at the first failure, so later
        // filters are not asked.
        return parent.accept(experiment) && context.accept(experiment) && ids.accept(experiment);
    }

    @Override
    public boolean accept(Debug value) {
        // A value is checked only against parent and context; the id filter is not applied to it.
        return parent.accept(value) && context.accept(value);
    }
}
