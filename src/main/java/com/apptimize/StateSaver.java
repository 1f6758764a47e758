/*
 * Visitor that accepts every node through AcceptAllVisitor and holds one ContextFilter, one
 * IdFilter and one CombinedFilter. Each filter is set through a static setter that stores it and
 * returns it, so a caller can assign the filter and use it in one expression.
 */
package com.apptimize;

/**
 * First visitor of the snapshot walk; holds the filters the walk is made with.
 */
final class StateSaver extends AcceptAllVisitor {
    private ContextFilter contextFilter;
    private IdFilter idFilter;
    private CombinedFilter combinedFilter;

    StateSaver(Object unused) {
    }

    static ContextFilter setContextFilter(StateSaver saver, ContextFilter filter) {
        return saver.contextFilter = filter;
    }

    static IdFilter setIdFilter(StateSaver saver, IdFilter filter) {
        return saver.idFilter = filter;
    }

    static CombinedFilter setCombinedFilter(StateSaver saver, CombinedFilter filter) {
        return saver.combinedFilter = filter;
    }
}
