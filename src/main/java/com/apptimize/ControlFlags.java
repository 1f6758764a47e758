/*
 * A global switch that is false until assigned; any code in the package can set it at any time.
 */
package com.apptimize;

/**
 * Toggle of the configuration request: whether an empty response still replaces the stored configuration.
 */
final class ControlFlags {
    static boolean enabled = false;
}
