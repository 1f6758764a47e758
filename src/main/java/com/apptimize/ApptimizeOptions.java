/*
 * Mutable holder with chainable setters, each returning this. Every field starts null, meaning
 * unset. setup fills an unset timeout and server URL from the settings, but a log level found in
 * the settings replaces the one set here.
 */
package com.apptimize;

/** Options the app passes to the SDK's start. */
public class ApptimizeOptions {

    /** Log levels, from the most to the least verbose. */
    public enum LogLevel {
        /**
         * Each constant carries a one-letter tag, returned by getTag.
         */
        VERBOSE("V"), DEBUG("D"), INFO("I"), WARNING("W"), ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    private String deviceName;
    /**
     * Boxed so that null can mean unset; setup then reads a timeout from the settings.
     */
    private Long updateMetaDataTimeout;
    private LogLevel logLevel;
    /**
     * Left null with no URL in the settings either, the SDK never expects metadata, because its
     * online flag is false.
     */
    private String serverUrl;
    private String dashboardUrl;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** @return how long the start waits for the first metadata, in ms; null: it does not wait */
    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public ApptimizeOptions setUpdateMetaDataTimeout(Long updateMetaDataTimeout) {
        this.updateMetaDataTimeout = updateMetaDataTimeout;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /** @return base URL of the server that serves metadata and takes uploads */
    public String getServerUrl() {
        return serverUrl;
    }

    public ApptimizeOptions setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    /** @return URL of the dashboard's WebSocket endpoint for the live session */
    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public ApptimizeOptions setDashboardUrl(String dashboardUrl) {
        this.dashboardUrl = dashboardUrl;
        return this;
    }
}
