/*
 * Tracks which variant a metadata walk is inside: each Experiment visit clears current and each
 * Experiment2 visit sets it. Both accept every node, so the walk always goes on.
 */
package com.apptimize;

/** Filter that lets every node pass and keeps track of the variant the walk is in. */
final class RouteFilter extends AcceptAllVisitor {
    private Experiment2 current;

    /** @return the variant whose nodes are being walked, null outside of one */
    Experiment2 getCurrent() {
        return current;
    }

    @Override
    public boolean accept(Experiment experiment) {
        // Reaching another experiment resets current, so values visited before its next variant
        // are reported with no owner.
        current = null;
        return true;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        current = experiment;
        return true;
    }
}
