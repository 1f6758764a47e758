/*
 * Makes the root of one view tree from an activity, a page object or an indexed pager object, each
 * keyed by a record from ReflectionRefFactory. update resolves the selector against that record
 * into this entry's state, builds a fresh node tree if the view is still alive, and pushes the
 * overrides down from that tree. getHierarchy and getEvents return only the root record.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The root of one monitored view tree (an activity, a page or a pager object) with its record.
 */
final class ViewEntry implements ViewSource, MatchContext {
    private final EventRecord root;
    /**
     * Held weakly so the entry does not keep a discarded view alive; update stops once the
     * reference is cleared.
     */
    private final WeakReference<View> viewRef;
    private final NodeFactory factory;
    /**
     * True for page and pager roots, whose top node is locked under this entry; false for an
     * activity's decor view.
     */
    private final boolean ownsView;
    private ExperimentSelector state = ExperimentSelector.empty();
    /**
     * Stays null until an update runs with a live view; until then propagateUpdate does nothing
     * and toJson returns an empty object.
     */
    private ViewNode node;

    private ViewEntry(EventRecord root, View view, NodeFactory factory, boolean ownsView) {
        this.root = root;
        this.viewRef = new WeakReference<View>(view);
        this.factory = factory;
        this.ownsView = ownsView;
    }

    static ViewEntry create(Activity activity, ExperimentSelector selector, NodeFactory factory) {
        return new ViewEntry(ReflectionRefFactory.getOrCreate(ActivityViewTracker.lookupStrings[5], activity.getClass(), null),
                ViewGeometry.getRootView(activity), factory, false);
    }

    static ViewEntry create(ViewHandle handle, Activity activity, View view, ExperimentSelector selector, NodeFactory factory) {
        return new ViewEntry(ReflectionRefFactory.getOrCreate(ActivityViewTracker.lookupStrings[4],
                handle.getTarget().getClass(), activity.getClass()), view, factory, true);
    }

    static ViewEntry create(Object object, View view, Integer position, ExperimentSelector selector, NodeFactory factory) {
        return new ViewEntry(ReflectionRefFactory.getOrCreateIndexed(ActivityViewTracker.lookupStrings[3],
                object.getClass(), null, position), view, factory, true);
    }

    /** The records that name this root. */
    List<EventRecord> getEvents() {
        return getHierarchy();
    }

    @Override
    public List<EventRecord> getHierarchy() {
        // Builds a new list on each call, as ViewSource requires, holding only the root record.
        final List<EventRecord> result = new ArrayList<EventRecord>();
        result.add(root);
        return result;
    }

    @Override
    public ExperimentSelector getState() {
        return state;
    }

    @Override
    public void propagateUpdate(boolean updated, Set<ViewSource> nodes) {
        if (node != null) {
            node.propagateUpdate(updated, nodes);
        }
    }

    @Override
    public JSONObject toJson() {
        return node != null ? node.toJson() : new JSONObject();
    }

    /** Resolves the change tree for this root, rebuilds the view tree and applies all overrides. */
    void update(ExperimentSelector selector) {
        state = selector.resolve(root, this);
        final View view = viewRef.get();
        if (view == null) {
            return;
        }
        // Each update replaces the previous node tree with one built anew from the view.
        node = factory.createNode(view, this, 0);
        if (ownsView) {
            node.lock();
        }
        // An empty exclusion set means that every node's overrides are applied.
        node.propagateUpdate(true, Collections.<ViewSource>emptySet());
    }

    /** A root has no view properties to match against. */
    @Override
    public Object lookup(String key) {
        return null;
    }
}
