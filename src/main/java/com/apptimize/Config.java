/*
 * The central object handed to every part. The start fills in settings, clock, event source,
 * dispatcher, connection and run state through setters, while the scheduler, diagnostics and event
 * log exist from construction. Diagnostics log a fault and turn it into a DIAGNOSTIC custom event
 * on the event log, which posts it to the event source and tracks it through the connection on
 * that thread. getErrorReporter returns the same diagnostics as getDiagnostics, and
 * getSchedulerFactory returns the same scheduler as getScheduler.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK-wide context that the start hands to every part: the shared services and settings.
 * It holds what the start gives it. The cross-process event source also serves as the worker
 * thread guard and as the sync / trigger settings (getSyncSettings, getTriggerSettings,
 * getThreadGuard, getWorker, getWorkerThread all return it).
 */
final class Config {
    static boolean debugFlag;

    private final SchedulerHolder scheduler = new SchedulerHolder();
    private final Diagnostics diagnostics = new Diagnostics();
    private ApptimizeOptions settings;
    private Clock clock;
    private EventSource eventSource;
    private CallbackHost dispatcher;
    private final EventLog eventLog = new EventLog();
    private Connection connection;
    private Tracker state;

    /**
     * Records SDK-internal events in the event log, once the start has set the connection. Tracking
     * takes the Connection's lock, and a reporter may hold its own lock, which the Connection takes
     * after its own: so the event is tracked on the worker, once the reporter has returned.
     */
    final class EventLog {
        void track(final EventType type, final Map<String, Object> properties) {
            // The connection is read once into a local, so a concurrent setConnection cannot
            // change it between the null check and the posted task; before a connection is set,
            // events are dropped, not queued.
            final Connection current = connection;
            if (current != null) {
                eventSource.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is set on the thread that runs the tracking, so any diagnostic
                        // raised while tracking finds it and returns early instead of tracking
                        // again.
                        diagnostics.reporting.set(Boolean.TRUE);
                        try {
                            current.trackCustomEvent(type.getKey(), type, properties);
                        } finally {
                            // Cleared in finally, so a failure while tracking does not leave later
                            // diagnostics on this thread muted.
                            diagnostics.reporting.remove();
                        }
                    }
                });
            }
        }
    }

    /** Reports internal faults: logged, and tracked as DIAGNOSTIC events once the connection is set. */
    final class Diagnostics {
        void report(DiagnosticEvent event) {
            report(event, null);
        }

        void report(DiagnosticEvent event, Throwable error) {
            ApptimizeLogger.warningThrowable(Config.class.getSimpleName(), event.name(), error);
            // The error is reduced to its toString text, for example "java.io.IOException:
            // closed"; with no error the details key is left out.
            track(event, error == null ? null : String.valueOf(error));
        }

        void reportWithDetails(DiagnosticEvent event, CertificateDetails details) {
            ApptimizeLogger.warning(Config.class.getSimpleName(), event.name() + " " + details);
            track(event, String.valueOf(details));
        }

        /** Tracks the event without logging it. */
        void record(DiagnosticEvent event) {
            track(event, null);
        }

        /** Tracking a diagnostic may meet the fault again: one met while tracking is not reported. */
        private final ThreadLocal<Boolean> reporting = new ThreadLocal<Boolean>();

        private void track(DiagnosticEvent event, String details) {
            // Any value in this thread's flag means a diagnostic is already being tracked here, so
            // this one is dropped to keep a fault in tracking from looping.
            if (reporting.get() != null) {
                return;
            }
            Map<String, Object> properties = new HashMap<String, Object>();
            // event.name() gives the enum constant's name, which is stored under diagnostic.
            properties.put("diagnostic", event.name());
            if (details != null) {
                properties.put("details", details);
            }
            eventLog.track(EventType.DIAGNOSTIC, properties);
        }
    }

    Diagnostics getDiagnostics() {
        return diagnostics;
    }

    Diagnostics getErrorReporter() {
        return diagnostics;
    }

    SchedulerHolder getScheduler() {
        return scheduler;
    }

    SchedulerHolder getSchedulerFactory() {
        return scheduler;
    }

    ApptimizeOptions getSettings() {
        return settings;
    }

    void setSettings(ApptimizeOptions settings) {
        this.settings = settings;
    }

    Clock getClock() {
        return clock;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    EventSource getEventSource() {
        return eventSource;
    }

    void setEventSource(EventSource eventSource) {
        this.eventSource = eventSource;
    }

    EventSource getSyncSettings() {
        return eventSource;
    }

    EventSource getTriggerSettings() {
        return eventSource;
    }

    EventSource getThreadGuard() {
        return eventSource;
    }

    EventSource getWorker() {
        return eventSource;
    }

    EventSource getWorkerThread() {
        return eventSource;
    }

    CallbackHost getDispatcher() {
        return dispatcher;
    }

    void setDispatcher(CallbackHost dispatcher) {
        this.dispatcher = dispatcher;
    }

    EventLog getEventTracker() {
        return eventLog;
    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    /** @return the SDK's run state: active (not disabled), ready (first metadata processed) */
    Tracker getState() {
        return state;
    }

    void setState(Tracker state) {
        this.state = state;
    }
}
