/*
 * Keeps a map from experiment id to first-participation time, held in a ConfigParser that is
 * swapped for a new one on each change and persisted through an AttributeSyncer. The syncer loads
 * the stored map at construction and again on refresh. isDefaultVariant records a first
 * participation with the scheduler's current time, and apply drops entries for experiments that
 * are absent from the metadata; both schedule a save only when the map changed. The synchronized
 * methods lock this object, so each check and its replacement happen together.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, across runs, when the user first took part in each experiment; a participation is the first one
 * when the experiment has none stored yet.
 */
final class ConfigFetcher implements BitmapListener {
    static final String TAG = ConfigFetcher.class.getSimpleName();

    private final Config settings;
    private final AttributeSyncer syncer;
    /**
     * Starts as an empty map before the constructor's load runs.
     */
    ConfigParser participations = new ConfigParser(Collections.<Long, Long>emptyMap());

    ConfigFetcher(DataStore store, Config settings) {
        this.settings = settings;
        this.syncer = new AttributeSyncer(this, store, settings);
        this.syncer.registerAttribute(AttributeSyncer.jsonAttribute, new JsonConfigRequest(this));
        // The handler is registered before the load, so the stored data has a reader when
        // loadAttributes runs.
        this.syncer.loadAttributes();
    }

    /** Forgets the participations in experiments that the metadata no longer has. */
    synchronized void apply(SyncState snapshot) {
        // Without metadata nothing is pruned, so stored participations are kept until metadata
        // arrives.
        if (snapshot == null || snapshot.getState() == null) {
            return;
        }
        Map<Long, Long> kept = new HashMap<>();
        for (Experiment2 test : snapshot.getState().getContent().getTests()) {
            Long time = participations.getParticipationTimes().get(test.getId());
            if (time != null) {
                kept.put(test.getId(), time);
            }
        }
        // This method only ever removes entries, so an unchanged size means nothing was dropped
        // and no save is needed. For example, stored ids {1, 2, 3} with tests 1 and 3 keep two
        // entries, which differs from three, so a save is scheduled.
        if (kept.size() != participations.getParticipationTimes().size()) {
            participations = new ConfigParser(kept);
            syncer.scheduleSave();
        }
    }

    /**
     * @return true when this is the user's first participation in the experiment; it is then stored with its time.
     */
    synchronized boolean isDefaultVariant(long experimentId) {
        // A repeat call for the same experiment returns false and keeps the first time, so a
        // stored time is never overwritten here.
        if (participations.getParticipationTimes().containsKey(experimentId)) {
            return false;
        }
        participations = participations.withParticipation(experimentId, settings.getScheduler().now());
        syncer.scheduleSave();
        return true;
    }

    /**
     * Unboxes the id, so a null id throws NullPointerException.
     */
    boolean isDefaultVariant(Long experimentId) {
        return isDefaultVariant(experimentId.longValue());
    }

    synchronized boolean getParticipation(Long experimentId) {
        return participations.getParticipationTimes().containsKey(experimentId);
    }

    synchronized Map<Long, Long> getParticipationTimes() {
        return participations.getParticipationTimes();
    }

    @Override
    public synchronized long getTimestamp() {
        // The value is computed from the current map on each call rather than stored.
        return CryptoUtils.mapChecksum(participations.getParticipationTimes());
    }

    @Override
    public void refresh() {
        syncer.loadAttributes();
    }

    @Override
    public void save() {
        syncer.scheduleSave();
    }

    @Override
    public void flush() {
    }
}
