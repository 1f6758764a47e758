/*
 * Immutable holder that pairs an entry name with its EventData and an untyped details object, all
 * set once in the constructor.
 */
package com.apptimize;

/** A configuration entry as a record: its name, its data and the details stored with it. */
final class EventDataRecord {
    final String name;
    final EventData eventData;
    final Object details;

    EventDataRecord(String name, EventData eventData, Object details) {
        this.name = name;
        this.eventData = eventData;
        this.details = details;
    }
}
