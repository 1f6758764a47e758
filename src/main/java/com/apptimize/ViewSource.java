package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A place in a monitored view tree that children resolve their state against.
 */
interface ViewSource {
    /** The records of the path from the root down to this place (a new list each call). */
    List<EventRecord> getHierarchy();

    /** The part of the change tree that applies below this place. */
    ExperimentSelector getState();

    /** Applies the override values of the nodes not in {@code nodes}, then of their children. */
    void propagateUpdate(boolean updated, Set<ViewSource> nodes);

    JSONObject toJson();
}
