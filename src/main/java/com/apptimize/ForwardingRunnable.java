/*
 * Runs the wrapped task's runnable through its dispatcher's runTracked instead of calling it
 * directly.
 */
package com.apptimize;

class ForwardingRunnable implements Runnable {
    final DispatchTask task;

    ForwardingRunnable(DispatchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.dispatcher.runTracked(task.runnable);
    }
}
