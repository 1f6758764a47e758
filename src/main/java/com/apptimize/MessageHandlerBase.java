/*
 * Abstract contract for a handler that receives messages, broadcasts messages and key changes, and
 * exposes a Messenger for callers.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessageHandlerBase {

    abstract void broadcast(Message message);

    abstract void broadcastChange(String key, long timestamp);

    abstract void onMessage(Message message);

    abstract Messenger getMessenger();
}
