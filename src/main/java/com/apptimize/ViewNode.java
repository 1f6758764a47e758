package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * A monitored view in the tree: keeps its state and override values, and its child nodes.
 */
interface ViewNode extends ViewSource {
    /** Recomputes the state and rebuilds the children. */
    void refresh();

    /** Moves the node under a new parent / index (unless locked) and recomputes its state. */
    void update(ViewSource provider, Integer index);

    /** Keeps the node under its present parent. */
    void lock();

    void updateState();

    /** Rebuilds the children and applies the overrides of the new ones. */
    void refreshChildren();

    /** Adds all nodes below this one. */
    void collectNodes(Set<ViewSource> nodes);

    /** The view was clicked. */
    void onPrimaryEvent();

    /** The view was long-clicked. */
    void onSecondaryEvent();

    /** App code called a bound setter on the view. */
    void onMethodInvoked(ViewBinding<?, ?, ?> binding, Method method);
}
