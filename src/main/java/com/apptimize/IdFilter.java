/*
 * Passes an Experiment2 when the id set is empty or holds its id; all other node kinds use the
 * inherited accept-all behaviour.
 */
package com.apptimize;

import java.util.Set;

/** Filter: when ids are given (the experiments enabled explicitly), only the variants with those ids pass. */
final class IdFilter extends AcceptAllVisitor {
    private final Set<Long> ids;

    IdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        // An empty set lets every experiment through.
        return ids.isEmpty() || ids.contains(experiment.getId());
    }
}
