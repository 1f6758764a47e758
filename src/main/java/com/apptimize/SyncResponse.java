/*
 * Holds two static boolean toggles, both false at start.
 */
package com.apptimize;

/**
 * One response handed to a sync listener; carries the listener loops' toggles.
 */
final class SyncResponse {
    static boolean debug = false;
    static boolean controlFlag = false;
}
