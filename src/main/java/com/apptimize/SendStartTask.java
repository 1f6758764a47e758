/*
 * Defers sendWithRetry of the prepared lock request to the thread that runs this task; the caller
 * builds the message.
 */
package com.apptimize;

import android.os.Message;

/**
 * Sends the library's service a request for the cross-process lock.
 */
final class SendStartTask implements Runnable {
    final ServiceBridge bridge;
    final Message message;

    SendStartTask(ServiceBridge bridge, Message message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        bridge.sendWithRetry(message);
    }
}
