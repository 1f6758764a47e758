/*
 * On each track call, records the wall-clock time and two uptime-based durations, first moving the
 * old durations into the previous fields. All state is guarded by the object's lock. Before the
 * first track, the timestamp is null and every duration is zero.
 */
package com.apptimize;

import android.os.Process;
import android.os.SystemClock;

/**
 * Tracks the occurrences of a named event: the device time of the last one, and the times in the app and in the
 * session (since this tracker was made) at it and at the one before.
 */
class EventTracker implements Timestamped {
    private final String name;
    private final long created = SystemClock.uptimeMillis();
    private Long timestamp;
    private long timeInApp;
    private long sessionTime;
    private long previousTimeInApp;
    private long previousSessionTime;

    EventTracker(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * The event occurred now.
     */
    synchronized void track() {
        long now = SystemClock.uptimeMillis();
        // The previous values must be saved here, before the current ones are overwritten.
        previousTimeInApp = timeInApp;
        previousSessionTime = sessionTime;
        // Example: if the process started at uptime 1000 ms, the tracker was made at 5000 and
        // track runs at 8000, then timeInApp is 7000 and sessionTime is 3000.
        timeInApp = now - Process.getStartUptimeMillis();
        sessionTime = now - created;
        timestamp = System.currentTimeMillis();
    }

    @Override
    public synchronized Long getTimestamp() {
        return timestamp;
    }

    @Override
    public synchronized long getTimeInApp() {
        return timeInApp;
    }

    @Override
    public synchronized long getSessionTime() {
        return sessionTime;
    }

    @Override
    public synchronized long getPreviousTimeInApp() {
        return previousTimeInApp;
    }

    @Override
    public synchronized long getPreviousSessionTime() {
        return previousSessionTime;
    }

    /**
     * @return null: a tracker has no context of its own; the session gives one
     */
    @Override
    public RequestContext getContext() {
        return null;
    }
}
