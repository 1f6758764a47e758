/*
 * Flushes the error handler host's queue when run, so the flush can be handed to a thread or
 * executor.
 */
package com.apptimize;

class FlushRunnable implements Runnable {
    final ErrorHandlerHost errorHandlerHost;

    FlushRunnable(ErrorHandlerHost errorHandlerHost) {
        this.errorHandlerHost = errorHandlerHost;
    }

    @Override
    public void run() {
        errorHandlerHost.queue.flush();
    }
}
