package com.apptimize;

/** Opaque toggle read by AttributeSyncer's loops (off). */
final class Unsafe {
    static boolean enabled;

    private Unsafe() {
    }
}
