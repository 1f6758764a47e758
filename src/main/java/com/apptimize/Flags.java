/*
 * Runs a task and logs anything it throws under a given tag, so nothing escapes to the caller.
 */
package com.apptimize;

/** Runs a piece of SDK work so that whatever it throws is logged instead of reaching the app. */
final class Flags {
    static boolean enabled;

    private Flags() {
    }

    static void runGuarded(String tag, Runnable task) {
        runGuarded(tag, task, null);
    }

    static void runGuarded(String tag, Runnable task, String name) {
        try {
            task.run();
        } catch (Throwable t) {
            // Throwable is caught, so Errors are logged too; without a name the task's class name
            // is used.
            ApptimizeLogger.errorThrowable(tag, name == null ? task.getClass().getName() : name, t);
        }
    }
}
