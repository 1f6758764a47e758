package com.apptimize;

/**
 * An object whose state the library keeps the same in the app's processes (through a {@link Timer}).
 */
interface BitmapListener {
    /** @return the checksum of the current state */
    long getTimestamp();

    /** Loads the state anew from storage. */
    void refresh();

    /** Writes the state to storage, then calls {@link #flush()}. */
    void save();

    /** The state was saved: tells the other processes (through the timer's flush). */
    void flush();
}
