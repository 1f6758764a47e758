/*
 * Message handler whose message and broadcast callbacks do nothing. It exists to supply a
 * Messenger on demand.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class LazyMessengerBase extends MessageHandlerBase {
    private Messenger messenger = null;

    @Override
    public void onMessage(Message message) {
    }

    @Override
    public Messenger getMessenger() {
        // Created on first request and reused after that. The no-argument Handler binds to the
        // calling thread's Looper, so that thread must have one.
        if (messenger == null) {
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void broadcast(Message message) {
    }

    @Override
    public void broadcastChange(String key, long timestamp) {
    }
}
