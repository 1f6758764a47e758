/*
 * Runnable wrapper: when run, it hands its prebuilt message to the bridge's sendWithRetry, so the
 * send happens on whatever thread runs the task.
 */
package com.apptimize;

import android.os.Message;

/**
 * Sends the library's service the request to disable the library in every process.
 */
final class SendShutdownTask implements Runnable {
    final ServiceBridge bridge;
    final Message message;

    SendShutdownTask(ServiceBridge bridge, Message message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        bridge.sendWithRetry(message);
    }
}
