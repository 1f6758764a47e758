/*
 * Immutable pair of an entry name and its EventData, set once by the constructor and read through
 * the two getters.
 */
package com.apptimize;

/** A named entry of the stored app configuration. */
final class ExperimentEntry {
    private final String name;
    private final EventData eventData;

    ExperimentEntry(String name, EventData eventData) {
        this.name = name;
        this.eventData = eventData;
    }

    String getName() {
        return name;
    }

    EventData getEventData() {
        return eventData;
    }
}
