/*
 * Carries changes of a BitmapListener target across processes through the EventSource's listener
 * channel. record forwards a named call and its checksum over the channel, or only saves locally
 * when there is no channel. flush announces a save, and getChecksum replays a remote call by
 * reflection from the name-to-method map and reports the target's timestamp. Saves always run
 * through handle, which posts them to the source.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Keeps an object's state the same in the app's processes: the calls that change it here are sent to the others
 * (which replay them by the registered methods), and its saves are announced so that they load it anew.
 */
final class Timer {
    private final BitmapListener target;
    private final EventSource source;
    private final String key;
    private final Map<String, Method> methods;

    Timer(BitmapListener target, EventSource source, String key, Map<String, Method> methods) {
        this.target = target;
        this.source = source;
        this.key = key;
        this.methods = methods;
    }

    /**
     * The call {@code name(args)} changed the target here, giving the checksum.
     */
    void record(String name, long checksum, Object... args) {
        BaseListener channel = source.getListener();
        // Without a channel there is no other process to tell, so the change is only saved here.
        if (channel == null) {
            handle();
            return;
        }
        channel.trackEvent(key, name, checksum, args);
    }

    /**
     * The target was saved with the given checksum.
     */
    void flush(long checksum) {
        BaseListener channel = source.getListener();
        if (channel != null) {
            channel.trackEventUnsafe(key, null, checksum, new Object[0]);
        }
    }

    /**
     * The target's state was replaced here: saves it (its save announces it).
     */
    void sync(long checksum) {
        handle();
    }

    /**
     * A change recorded here: has the target save it, on the worker thread.
     */
    void handle() {
        source.post(new Runnable() {
            @Override
            public void run() {
                target.save();
            }
        });
    }

    /**
     * Replays the call {@code name(args)} of another process on the target.
     *
     * @return the target's checksum afterwards
     */
    long getChecksum(String name, Object[] args) {
        Method method = methods.get(name);
        // An unknown name is ignored, and only the current timestamp is returned.
        if (method != null) {
            try {
                method.invoke(target, args);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                ApptimizeLogger.warning(EventSource.TAG, e.toString());
            } catch (InvocationTargetException e) {
                // An exception thrown by the replayed method is unwrapped and only its cause is
                // logged; nothing is rethrown.
                ApptimizeLogger.warning(EventSource.TAG, e.getCause().toString());
            }
        }
        // Runs even after a failed replay, so the caller gets the target's timestamp either way.
        return target.getTimestamp();
    }

    BitmapListener getState() {
        return target;
    }
}
