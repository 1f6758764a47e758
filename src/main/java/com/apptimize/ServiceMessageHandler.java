/*
 * Handler on the given looper that runs every incoming message inside Flags.runGuarded through a
 * MessageDispatchTask2. dispatchDefault gives other classes access to the base
 * Handler.handleMessage, which does nothing with a message.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * This process's handler of the messages the library's service sends it; each is run on the {@link ServiceBridge}.
 */
final class ServiceMessageHandler extends Handler {
    final ServiceBridge owner;

    ServiceMessageHandler(ServiceBridge owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        Flags.runGuarded(ServiceBridge.TAG, new MessageDispatchTask2(this, msg));
    }

    static void dispatchDefault(ServiceMessageHandler handler, Message message) {
        handler.handleUnknown(message);
    }

    /**
     * Calls Handler's own handleMessage and skips the override above, so an unknown message is not
     * dispatched again.
     */
    private void handleUnknown(Message message) {
        super.handleMessage(message);
    }
}
