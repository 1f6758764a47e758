package com.apptimize;

/**
 * Interface that will be notified of library state changes.
 */
public interface StateListener {
    /**
     * Called when there is a state change.
     * @param change The change that took place.
     */
    void onChange(ChangeEvent change);

    /**
     * Indicates if this listener is still active.
     * @return the active state of this listener.
     */
    boolean isActive();
}
