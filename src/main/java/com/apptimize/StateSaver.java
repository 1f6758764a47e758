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

    static ContextFilter _access$1502(StateSaver saver, ContextFilter filter) {
        return saver.contextFilter = filter;
    }

    static IdFilter _access$1602(StateSaver saver, IdFilter filter) {
        return saver.idFilter = filter;
    }

    static CombinedFilter _access$1702(StateSaver saver, CombinedFilter filter) {
        return saver.combinedFilter = filter;
    }
}
