/*
 * Callback interface: sendEvent receives each tracked event's name, type and properties, and
 * sendEnrolledExperiment receives each experiment id the user is enrolled in.
 */
package com.apptimize;

import java.util.Map;

/**
 * Watches the connection: events tracked and experiments the user is enrolled in (the live dashboard session).
 */
public interface RunObserver {
    void sendEvent(String name, EventType type, Map<String, Object> properties);

    void sendEnrolledExperiment(long experimentId);
}
