/*
 * Gives each listener an id: its identity hash code in hex, such as 1b6d3586. The dispatcher
 * argument is not kept.
 */
package com.apptimize;

/**
 * Base of the listeners that forward to an event dispatcher under their own id.
 */
abstract class ListenerBase {
    final String userId;

    ListenerBase(EventDispatcher dispatcher) {
        this.userId = Integer.toHexString(System.identityHashCode(this));
    }
}
