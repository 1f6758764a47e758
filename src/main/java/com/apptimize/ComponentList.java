/*
 * List of event records that starts out holding the root component at index 0 and keeps the
 * tracker it was built for; both are final, so they stay fixed while the list's contents change.
 */
package com.apptimize;

import java.util.ArrayList;

/*package*/ class ComponentList extends ArrayList<EventRecord> {

    final ActivityViewTracker tracker;
    final EventRecord rootComponent;

    /*package*/ ComponentList(final ActivityViewTracker tracker, final EventRecord rootComponent) {
        super();
        this.tracker = tracker;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
