package com.apptimize;

/**
 * The channel through which this process's state changes reach the app's other processes, and through which it
 * asks for the cross-process lock and for shutdown.
 */
abstract class BaseListener {
    /** Starts the channel. */
    public abstract void connect();

    /** A change was made here by the call {@code action(arguments)} on the object kept under {@code category}. */
    public abstract void trackEvent(String category, String action, long time, Object[] arguments);

    /** The object kept under {@code category} was saved here with the given checksum. */
    public abstract void trackEventUnsafe(String category, String action, long time, Object[] arguments);

    /** Receiver of the lock results. */
    public abstract void setListener(StartStopListener listener);

    /** Asks for the cross-process lock. */
    public abstract void requestSession();

    /** Gives the lock back. */
    public abstract void sendStop();

    /** Disables the library in every process. */
    public abstract void requestShutdown();
}
