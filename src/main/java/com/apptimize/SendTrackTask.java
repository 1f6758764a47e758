/*
 * When run, it passes its message to the bridge's sendWithRetry; the caller builds the message and
 * chooses the thread.
 */
package com.apptimize;

import android.os.Message;

/**
 * Sends the library's service a state saved here.
 */
final class SendTrackTask implements Runnable {
    final ServiceBridge bridge;
    final Message message;

    SendTrackTask(ServiceBridge bridge, Message message) {
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public void run() {
        bridge.sendWithRetry(message);
    }
}
