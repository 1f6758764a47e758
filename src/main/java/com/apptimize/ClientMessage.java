/*
 * Only holds the message types: the private constructor keeps it from being instantiated, and Sync
 * carries a single ready flag.
 */
package com.apptimize;

/**
 * Messages the transport gives the dashboard session.
 */
final class ClientMessage {
    private ClientMessage() {
    }

    /**
     * Answer of {@link Transport#sync}: whether the live connection is to stay idle (ready = no session wanted).
     */
    static final class Sync {
        private final boolean ready;

        Sync(boolean ready) {
            this.ready = ready;
        }

        boolean isReady() {
            return ready;
        }
    }
}
