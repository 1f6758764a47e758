/*
 * Event kinds whose lower-case names serve as keys in records and as prefixes of metric names.
 */
package com.apptimize;

import java.util.Locale;

/**
 * Kinds of events the SDK records and callbacks it posts: events tracked by the app or caught by
 * hooks (METHOD, VALUE, START, STOP, SCREEN, NAVIGATION) and internal ones (DIAGNOSTIC, UPDATE,
 * VARIANT_CHANGE, CHECKSUM_MISMATCH).
 */
enum EventType {
    METHOD, VALUE, START, STOP, SCREEN, NAVIGATION,
    DIAGNOSTIC, UPDATE, VARIANT_CHANGE, CHECKSUM_MISMATCH;

    /** @return the key under which this kind is written in event records */
    String getKey() {
        // Locale.US keeps the lower-casing the same under any device locale; e.g. VARIANT_CHANGE
        // gives "variant_change".
        return name().toLowerCase(Locale.US);
    }

    /** @return the prefix of the metric names counted for events of this kind */
    String getV3Prefix() {
        // E.g. SCREEN gives "screen.".
        return getKey() + ".";
    }
}
