/*
 * Handles messages on the given looper, guarded so that an exception is logged under
 * ProcessSyncHandler's tag instead of reaching the looper. Each message code is mapped to one
 * ProcessSyncHandler call; code 1 is also rebroadcast after it is handled.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service's handler of the messages the app's processes send it.
 */
final class IncomingHandler extends Handler {
    private final ProcessSyncHandler handler;

    IncomingHandler(ProcessSyncHandler handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(final Message msg) {
        // The whole dispatch runs guarded, so a failing handler call is logged rather than thrown
        // into the looper.
        Flags.runGuarded(ProcessSyncHandler.tag, new Runnable() {
            @Override
            public void run() {
                handle(msg);
            }
        });
    }

    private void handle(Message msg) {
        switch (msg.what) {
            // Code 1 is handled first and only then rebroadcast.
            case 1:
                // A change made in a process: checked here, replayed in the others.
                handler.onMessage(msg);
                handler.broadcast(msg);
                break;
            case 2:
                handler.onRegister(msg);
                break;
            case 3:
                // A process saved a state: the others load it anew.
                handler.onChange(msg);
                break;
            case 4:
                handler.handleLock(msg);
                break;
            case 5:
                handler.handleUnlock(msg);
                break;
            case 6:
                handler.pause();
                break;
            default:
                // Unknown codes go to the Handler default.
                super.handleMessage(msg);
                break;
        }
    }
}
