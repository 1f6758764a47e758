package com.apptimize;

import org.json.JSONObject;

public interface Tracker
{
    /**
     * Checks whether or not the {@link Tracker} is active.
     *
     * @return true if the tracker is active; false otherwise
     */
    public boolean isActive();

    /**
     * Enables or disables the {@link Tracker}.
     *
     * @param active true to activate the tracker; false to disable the tracker
     */
    public void setActive(boolean active);

    /**
     * Resets the tracker.
     */
    public void reset();

    /**
     * @return true if the tracker has been loaded; false otherwise
     */
    public boolean isLoaded();

    /**
     * @return true if the tracker is connected; false otherwise
     */
    public boolean isConnected();

    /**
     * @return true if the tracker is ready; false otherwise
     */
    public boolean isReady();

    /**
     * Starts the tracker.
     */
    public void start();

    void applyConfig(JSONObject response);

    /**
     * Sets the environment used by the tracker.
     * @param env the environment to use
     */
    void setEnvironment(Config env);

    public boolean log(ApptimizeOptions.LogLevel level, String message, String messageType);
}
