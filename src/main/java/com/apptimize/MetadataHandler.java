/*
 * Persists only the customizations part of a StateSyncer's ResultsV3 state, under the name
 * userStatsCustomizations. get writes the customizations out with an empty asset map. set reads
 * them back while keeping the owner's current asset parameters and version.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores a StateSyncer's customizations (the part of its state not yet uploaded). */
final class MetadataHandler extends ApiRequest<JSONObject> {
    private final StateSyncer owner;
    private final Config config;

    MetadataHandler(StateSyncer owner, Config config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    String getName() {
        return "userStatsCustomizations";
    }

    @Override
    JSONObject get() throws JSONException {
        ResultsV3 state = owner.getState();
        // The empty asset map keeps asset data out of what is stored.
        return new ResultsV3(new HashMap<Long, AssetData>(), state.getCustomizations(), state.getVersion()).toJson();
    }

    @Override
    void set(JSONObject value) {
        // A null value leaves the owner's state unchanged.
        if (value == null) {
            return;
        }
        try {
            ResultsV3 stored = ResultsV3.fromJson(value, config);
            synchronized (owner) {
                // Locked on the owner, so the read of the old state and the write of the new one
                // cannot interleave with other code that locks the owner.
                owner.state = new ResultsV3(owner.state.getAssetParameters(), stored.getCustomizations(), owner.state.getVersion());
            }
        } catch (JSONException e) {
            // Unparsable JSON is logged and the state stays as it was.
            ApptimizeLogger.warningThrowable(MetadataHandler.class.getSimpleName(), "", e);
        }
    }
}
