/*
 * Holds one mutable static boolean, which starts as false.
 */
package com.apptimize;

/**
 * Build-time switch read by the keyed caches (opaque toggle, off).
 */
final class BuildFlags {
    static boolean enabled = false;
}
