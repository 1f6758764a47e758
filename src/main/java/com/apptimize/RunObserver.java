package com.apptimize;

import java.util.Map;

/**
 * Watches the connection: events tracked and experiments the user is enrolled in.
 */
public interface RunObserver {
    void onEvent(String name, EventType type, Map<String, Object> properties);

    void onExperimentEnrolled(long experimentId);
}
