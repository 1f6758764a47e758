/*
 * Calls the receiver's verify with the given context and signature and stores the outcome in the
 * shared AtomicBoolean, so another thread can read it after the task has run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/** Asks the AppReceiver, off the calling thread, whether the device signature is verified. */
final class VerificationTask implements Runnable {
    private final String signature;
    private final AppReceiver receiver;
    private final Context context;
    private final Config config;
    private final AtomicBoolean result;

    VerificationTask(String signature, AppReceiver receiver, Context context, Config config, AtomicBoolean result) {
        this.signature = signature;
        this.receiver = receiver;
        this.context = context;
        this.config = config;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // A null receiver counts as not verified, and nothing is called.
            result.set(receiver != null && receiver.verify(context, signature));
        } catch (RuntimeException e) {
            // A runtime failure is reported to the config's diagnostics when a config was given,
            // and the result is set to false either way.
            if (config != null) {
                config.getDiagnostics().report(DiagnosticEvent.ERROR, e);
            }
            result.set(false);
        }
    }
}
