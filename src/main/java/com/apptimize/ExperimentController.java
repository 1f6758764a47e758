/*
 * Gives the dashboard session the install and session identity fixed at construction, and forwards
 * its experiment calls to the Connection. It tells subscribed StateListeners about state changes
 * through one Publisher. refresh ties these together: it runs the refresher and then publishes the
 * current DeviceMetadata.
 */
package com.apptimize;

import java.util.Map;

/**
 * The dashboard session's view of the experiment connection: the identity of this install and session, and the
 * experiment calls the session makes.
 */
final class ExperimentController {
    private final Connection connection;
    private final Runnable refresher;
    private final String applicationId;
    private final String anonymousUserId;
    private final String installId;
    private final String sessionId;
    private final long sessionStart;
    private final Publisher<DeviceMetadata> states = new Publisher<DeviceMetadata>();

    /**
     * @param refresher fetches the experiment metadata anew
     */
    ExperimentController(Connection connection, Runnable refresher, String applicationId, String anonymousUserId,
                         String installId, String sessionId, long sessionStart) {
        this.connection = connection;
        this.refresher = refresher;
        this.applicationId = applicationId;
        this.anonymousUserId = anonymousUserId;
        this.installId = installId;
        this.sessionId = sessionId;
        this.sessionStart = sessionStart;
    }

    String getUserId() {
        // The user id is read live from the connection on each call. A null id gives null;
        // otherwise the result is its decimal string, e.g. 42 becomes "42".
        Long id = connection.getCurrentUserId();
        return id == null ? null : String.valueOf(id);
    }

    String getAnonymousUserId() {
        return anonymousUserId;
    }

    String getApplicationId() {
        return applicationId;
    }

    String getSessionId() {
        return sessionId;
    }

    long getSessionStart() {
        return sessionStart;
    }

    String getInstallId() {
        return installId;
    }

    /**
     * Fetches the metadata anew, and tells the listeners the current state (the dashboard's refresh asks for it).
     */
    void refresh() {
        refresher.run();
        // The state published is the static DeviceMetadata.current as it stands once the
        // refresher's run returns, not a value the refresher hands back.
        stateChanged(DeviceMetadata.current);
    }

    void registerCallback(ApptimizeSession.StateListener listener) {
        states.subscribe(listener);
    }

    /**
     * Tells the registered listeners that the experiment state changed.
     */
    void stateChanged(DeviceMetadata state) {
        // Every listener subscribed through registerCallback receives the state.
        states.publish(state);
    }

    void trackEventObject(Experiment metaData) {
        connection.trackEventObject(metaData);
    }

    Map<String, Object> getAttributesByType(EntryFilter type) {
        return connection.getAttributesByType(type);
    }
}
