/*
 * Runs one Android Message against the owner of a ServiceMessageHandler, choosing the action from
 * message.what. Code 1 handles a scheduled update, 2 a variant update, 3 starts or stops the
 * owner's listener, 4 signals ready, and 5 marks shutdown and disables Apptimize. Every other code
 * is passed to ServiceMessageHandler.dispatchDefault.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask2 implements Runnable {
    final ServiceMessageHandler handler;
    final Message message;

    MessageDispatchTask2(ServiceMessageHandler serviceMessageHandler, Message message) {
        handler = serviceMessageHandler;
        this.message = message;
    }

    @Override
    public void run() {
        switch (message.what) {
            case 1:
                handler.owner.handleScheduledUpdate(message);
                break;

            case 3:
                // With no listener, code 3 does nothing; otherwise a nonzero arg1 starts the
                // listener and zero stops it.
                if (handler.owner.listener == null) {
                    break;
                }
                if (message.arg1 != 0) {
                    handler.owner.listener.start();
                    break;
                }
                handler.owner.listener.stop();
                break;

            case 4:
                handler.owner.onReady();
                break;

            case 5:
                handler.owner.shutdownRequested = true;
                Apptimize.disable();
                break;

            case 2:
                handler.owner.handleVariantUpdate(message);
                break;

            default:
                ServiceMessageHandler.dispatchDefault(handler, message);
                break;
        }
    }
}
