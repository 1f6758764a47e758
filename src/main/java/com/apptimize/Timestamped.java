/*
 * Read-only view of a preview tracker's timing: the last update time, current and previous
 * time-in-app and session-time values, and the request context they belong to.
 */
package com.apptimize;

/**
 * A tracker of preview metadata whose state the dashboard session reports with its times.
 */
interface Timestamped {
    /** Device time of the last update, or null when there was none. */
    Long getTimestamp();

    long getTimeInApp();

    long getSessionTime();

    long getPreviousTimeInApp();

    long getPreviousSessionTime();

    RequestContext getContext();
}
