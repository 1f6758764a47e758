/*
 * Owns the current ResultsV3 state and its accepted version, and keeps them in step with persisted
 * storage and a recorder. The constructor registers three attribute handlers on an
 * AttributeSyncer. It then builds a recorder and a fallback task tied to the configured worker
 * thread, and loads the saved attributes. Incoming states pass through applyState, which rejects
 * older or repeated versions. removeItem, recordValue and recordDelta change the state, bump its
 * version and notify the recorder, using a checksum of the state as the timestamp. After shutdown
 * sets stopped, applyState, removeItem, recordValue and recordDelta return early.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class StateSyncer implements BitmapListener {
    private static final String TAG = StateSyncer.class.getSimpleName();
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    private Config config;
    private Timer recorder;
    private final AttributeSyncer syncer;
    private PendingTask fallbackStore;
    /**
     * Volatile, and also written under the lock. The state-changing methods check it first.
     */
    private volatile boolean stopped = false;
    ResultsV3 state = new ResultsV3();
    /**
     * Version of the last state accepted by applyState. The starting value of -1 lets the first
     * state with any version of 0 or more through.
     */
    long version = -1;

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Same per-index XOR over a five-step mask cycle as in ClassNameMap, but with different
        // masks.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 58;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public StateSyncer(DataStore store, Config config) {
        this.config = config;

        syncer = new AttributeSyncer(this, store, config);
        syncer.registerAttribute(AttributeSyncer.jsonAttribute, new ApplicationDataHandler(this, config));
        syncer.registerAttribute(AttributeSyncer.longAttribute, new VersionHandler(this));
        syncer.registerAttribute(AttributeSyncer.jsonAttribute, new MetadataHandler(this, config));

        // Method lookups by parameter types can fail. A failure is logged and construction
        // continues.
        try {
            recorder = new HandlerBuilder(this)
                .registerMethod(STRINGS[17], TaskBuilder.findMethod(StateSyncer.class, -1, long.class))
                .registerMethod(STRINGS[18], TaskBuilder.findMethod(StateSyncer.class, -1, String.class, double.class))
                .registerMethod(STRINGS[16], TaskBuilder.findMethod(StateSyncer.class, -1, String.class, double.class))
                .build(config.getWorkerThread());

            fallbackStore = new TaskBuilder(this)
                .registerMethod(STRINGS[14], TaskBuilder.findMethod(StateSyncer.class, -1, Map.class))
                .build(config.getWorkerThread());
        } catch(NoSuchMethodException e){
            ApptimizeLogger.errorTaggedThrowable(TAG, STRINGS[15], e);
        }

        // Runs after the handlers are registered, so loading can route values to them.
        this.refresh();
    }

    @Override
    public long getTimestamp() {
        // The timestamp is a checksum of the state's JSON map, not a clock reading, so equal
        // states give equal values. On a JSON failure it is 0, after the error is logged and
        // reported.
        try {
            return CryptoUtils.mapChecksum(JsonUtil.toMap(state.toJson()));
        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(TAG, STRINGS[13], e);
            config.getErrorReporter().report(DiagnosticEvent.JSON_ERROR, e);
            return 0;
        }
    }

    @Override
    public void refresh() {
        syncer.loadAttributes();
    }

    @Override
    public void save() {
        // assertOnThread enforces the worker-thread requirement before any save is scheduled.
        config.getWorkerThread().assertOnThread();
        syncer.scheduleSave();
    }

    @Override
    public void flush() {
        config.getWorkerThread().assertOnThread();
        recorder.flush(getTimestamp());
    }

    public synchronized void shutdown() {
        this.stopped = true;
        syncer.stop();
    }

    protected synchronized ResultsV3 getState() {
        return this.state;
    }

    protected synchronized long getVersion() {
        return this.version;
    }

    protected synchronized void applyState(ResultsV3 newState) {
        // Checked before the thread assertion, so a stopped syncer ignores calls from any thread.
        if (this.stopped) {
            return;
        }

        config.getWorkerThread().assertOnThread();
        // Basic validation.
        if (newState.getVersion() < 0) {
            throw new IllegalStateException(STRINGS[7]);
        }
        if (newState.getVersion() < this.version) {
            ApptimizeLogger.errorTagged(TAG, STRINGS[8]);
            return;
        }

        // if the version is the same as what was previously processed, don't bother
        if (newState.getVersion() == this.version) {
            ApptimizeLogger.warning(TAG, STRINGS[9]);
            return;
        }

        // Recorded before the customizations are handled, so a second call with this version is
        // skipped.
        this.version = newState.getVersion();

        // Drop current customizations of assets that the new state customizes too.
        Set<Object> customizedAssetIds = new HashSet<Object>();
        // Collects the ids of the assets that the new state customizes. Current customizations for
        // those ids are dropped below.
        for (AssetData i : newState.getCustomizations()) {
            customizedAssetIds.add(i.asset.getId());
        }

        boolean overridesExist = false;
        List<AssetData> unmatchedOverrides = new ArrayList<AssetData>();
        // Example: the current customizations cover ids 1 and 2 and the new state customizes 2 and
        // 3. Id 2 sets overridesExist, and only id 1 stays in unmatchedOverrides.
        for (AssetData customizedAsset : state.getCustomizations()) {
            if (customizedAssetIds.contains(customizedAsset.asset.getId())) {
                // This asset's overrides are going to be applied.
                overridesExist = true;
                continue;
            }
            unmatchedOverrides.add(customizedAsset);
        }

        // if any customizations matched, keep only the unmatched ones in the current state
        if (overridesExist) {
            // Asset parameters come from the current state. newState supplies only its
            // customization ids and its version.
            if (state.getVersion() != newState.getVersion()) {
                // versions differ: replace the customizations and increment the version
                state = new ResultsV3(state.getAssetParameters(), unmatchedOverrides, state.getVersion() + 1);
            } else if (!unmatchedOverrides.equals(state.getCustomizations())) {
                //if versions are equal, but the customizations are not equal replace the customizations and increment the version unless none are left
                long newVersion = state.getVersion() + (unmatchedOverrides.isEmpty() ? 0 : 1);
                state = new ResultsV3(state.getAssetParameters(), unmatchedOverrides, newVersion);
            }
        }

        // The recorder is notified even when no customization was dropped.
        recorder.sync(this.getTimestamp());
    }

    protected synchronized void removeItem(long id) {
        if (this.stopped) {
            return;
        }

        // Unknown ids are ignored without bumping the version or recording anything.
        AssetData data = state.getAssetParameters().get(id);
        if (data == null) {
            return;
        }

        // The AssetData is marked in place. bumpVersion then wraps the same parameter map in a new
        // ResultsV3 whose version is one higher.
        data.markRemoved();
        this.bumpVersion();
        recorder.record(STRINGS[3], this.getTimestamp(), new Object[]{id});
    }

    protected synchronized void recordValue(String path, double value) {
        if (this.stopped) {
            return;
        }

        // Applies the value to every asset's values and then bumps the version once, not once per
        // asset.
        for (AssetData assetData : state.getAssetParameters().values()) {
            ApptimizeLogger.verboseTagged(TAG, STRINGS[2] + assetData.asset.getName() + STRINGS[0]);
            assetData.values.recordValue(path, value);
        }

        this.bumpVersion();
        recorder.record(STRINGS[1], this.getTimestamp(), new Object[]{path, value});
    }

    protected synchronized void recordDelta(String path, double value) {
        if (this.stopped) {
            return;
        }

        // Same flow as recordValue, but calls recordDelta on each asset's values.
        for (AssetData assetData : state.getAssetParameters().values()) {
            ApptimizeLogger.verboseTagged(TAG, STRINGS[10] + assetData.asset.getName() + STRINGS[11]);
            assetData.values.recordDelta(path, value);
        }

        this.bumpVersion();
        recorder.record(STRINGS[12], this.getTimestamp(), new Object[]{path, value});
    }

    private synchronized void bumpVersion() {
        // Raises only the state's own version. The version field set by applyState is left
        // unchanged.
        state = new ResultsV3(state.getAssetParameters(), state.getCustomizations(), state.getVersion() + 1);
    }

    @SuppressWarnings("unchecked")
    protected synchronized void update(Map<Long, AssetData> newAssetParameters, List<AssetData> customizations) {
        // A null argument keeps the current parameters or customizations.
        if (newAssetParameters == null) {
            newAssetParameters = state.getAssetParameters();
        }
        if (customizations == null) {
            customizations = state.getCustomizations();
        }

        // Off the worker thread, the merged state is serialized with version -1 and handed to
        // persist. persist, still off the thread, dispatches it through fallbackStore.
        if (!config.getWorkerThread().isOnThread()) {
            try {
                persist(JsonUtil.toMap(new ResultsV3(newAssetParameters, customizations, -1).toJson()));
            } catch (JSONException e) {
                ApptimizeLogger.warning(TAG, STRINGS[4]);
                config.getErrorReporter().report(DiagnosticEvent.JSON_ERROR, e);
            }
            return;
        }

        // On the worker thread, the state is replaced with a version one higher, and a save is
        // scheduled.
        long newVersion = state.getVersion() + 1;
        state = new ResultsV3(newAssetParameters, customizations, newVersion);
        if (config.getWorkerThread().isOnThread()){
            syncer.scheduleSave();
        }
    }

    private synchronized void persist(Map<Object, Object> data) {
        // On the worker thread, the map is parsed back into a ResultsV3 and passed to update,
        // which then takes its on-thread branch.
        if (config.getWorkerThread().isOnThread()) {
            try {
                ResultsV3 results = ResultsV3.fromJson(JsonUtil.toJsonObject(data), this.config);
                this.update(results.getAssetParameters(), results.getCustomizations());
                return;
            } catch (JSONException e) {
                ApptimizeLogger.warning(TAG, STRINGS[6]);
                config.getErrorReporter().report(DiagnosticEvent.JSON_ERROR, e);
                return;
            }
        }
        fallbackStore.dispatch(STRINGS[5], data);
    }
}
