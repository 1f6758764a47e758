/*
 * Immutable value: every change comes from a copy method that returns a new instance with one
 * field altered. forTracker raises the event count, atTime sets the time, and getStateId joins the
 * session id with that time.
 */
package com.apptimize;

/**
 * Who and when an update sent to the dashboard is about: the user, app, install and session, the device, the
 * sample the device is in, and the time of the update.
 */
final class RequestContext {
    final String userId;
    final String anonymousUserId;
    final String applicationId;
    final String sessionId;
    final long sessionStart;
    final String installId;
    final DeviceMetadata device;
    private final long sampleIndex;
    private final long eventCount;
    private final Long time;

    RequestContext(String userId, String anonymousUserId, String applicationId, String sessionId, long sessionStart,
                   String installId, DeviceMetadata device, long sampleIndex) {
        // A fresh context counts no events and has no time, so its state id is just the session
        // id.
        this(userId, anonymousUserId, applicationId, sessionId, sessionStart, installId, device, sampleIndex, 0, null);
    }

    private RequestContext(String userId, String anonymousUserId, String applicationId, String sessionId,
                           long sessionStart, String installId, DeviceMetadata device, long sampleIndex,
                           long eventCount, Long time) {
        this.userId = userId;
        this.anonymousUserId = anonymousUserId;
        this.applicationId = applicationId;
        this.sessionId = sessionId;
        this.sessionStart = sessionStart;
        this.installId = installId;
        this.device = device;
        this.sampleIndex = sampleIndex;
        this.eventCount = eventCount;
        this.time = time;
    }

    /**
     * @return this context counting one more tracked update
     */
    RequestContext forTracker(Timestamped tracker) {
        // The added count lives only on the copy: a context at 2 yields one at 3, while the
        // original stays at 2.
        return new RequestContext(userId, anonymousUserId, applicationId, sessionId, sessionStart, installId, device,
                sampleIndex, eventCount + 1, time);
    }

    /**
     * @return this context at the given device time
     */
    RequestContext atTime(Long time) {
        // Passing null removes the time again, and getStateId goes back to the bare session id.
        return new RequestContext(userId, anonymousUserId, applicationId, sessionId, sessionStart, installId, device,
                sampleIndex, eventCount, time);
    }

    /**
     * @return the session and the time this context stands for
     */
    String getStateId() {
        // With session "s" and time 1000 this gives "s@1000"; with no time it is just "s".
        return time == null ? sessionId : sessionId + "@" + time;
    }

    /**
     * @return whether the device is in a sample (a negative index means none)
     */
    boolean getEligibleSample() {
        // Index 0 counts as being in a sample; only negative values mean the device is in none.
        return sampleIndex >= 0;
    }

    long getSampleIndex() {
        return sampleIndex;
    }

    long getEventCount() {
        return eventCount;
    }
}
