/*
 * Looks up a method by name in its table and posts a Runnable to the worker that invokes the
 * method reflectively on the target with the given arguments. An unknown name is logged and
 * dropped at once, on the caller's thread. Failures inside the call are logged on the worker and
 * never reach the caller.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** Posts calls of its target's registered methods, by name, to the worker thread (made by a TaskBuilder). */
final class PendingTask {
    private static final String TAG = PendingTask.class.getSimpleName();

    private final Object target;
    private final EventSource worker;
    private final Map<String, Method> methods;

    PendingTask(Object target, EventSource worker, Map<String, Method> methods) {
        this.target = target;
        this.worker = worker;
        this.methods = methods;
    }

    /** Runs {@code name(args)} on the target on the worker thread. */
    void dispatch(String name, final Object... args) {
        final Method method = methods.get(name);
        if (method == null) {
            ApptimizeLogger.warning(TAG, name);
            return;
        }
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The args array is captured by reference, so changing it before the worker
                    // runs changes what the method receives.
                    method.invoke(target, args);
                } catch (IllegalAccessException e) {
                    ApptimizeLogger.warningThrowable(TAG, "", e);
                } catch (InvocationTargetException e) {
                    // The cause is logged instead of the wrapper, so the log shows the target's
                    // own exception.
                    ApptimizeLogger.warningThrowable(TAG, "", e.getCause());
                }
            }
        });
    }
}
