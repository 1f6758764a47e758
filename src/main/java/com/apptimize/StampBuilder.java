/*
 * Static factory for a BaseSelfBuilder created with a null builder token; the class itself cannot
 * be instantiated.
 */
package com.apptimize;

/** Makes the builder of the clock-change record (a BaseSelfBuilder). */
final class StampBuilder {
    private StampBuilder() {
    }

    static BaseSelfBuilder create() {
        return new BaseSelfBuilder((BuilderToken) null);
    }
}
