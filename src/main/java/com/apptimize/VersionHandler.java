/*
 * Exposes a StateSyncer's version to ApiRequest as the value named "userStatsVersion".
 */
package com.apptimize;

/** Stores the version of the last state a StateSyncer applied. */
final class VersionHandler extends ApiRequest<Long> {
    private final StateSyncer owner;

    VersionHandler(StateSyncer owner) {
        this.owner = owner;
    }

    @Override
    String getName() {
        return "userStatsVersion";
    }

    @Override
    Long get() {
        return owner.getVersion();
    }

    @Override
    void set(Long value) {
        synchronized (owner) {
            // Locks the syncer while writing; a null value is stored as -1.
            owner.version = value == null ? -1 : value;
        }
    }
}
