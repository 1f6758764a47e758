/*
 * Wraps one Android Message so it can be queued as a Runnable; running it passes the message to
 * the bridge's sendWithRetry.
 */
package com.apptimize;

import android.os.Message;

class MessageRunnable implements Runnable
{
    final Message msg;
    final ServiceBridge  bridge;

    MessageRunnable(final ServiceBridge bridge, final Message msg)
    {
        this.bridge = bridge;
        this.msg = msg;
    }

    @Override
    public void run()
    {
        this.bridge.sendWithRetry(this.msg);
    }
}
