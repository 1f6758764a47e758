/*
 * Persists the owner's state under the key "userStats". get saves the asset parameters and version
 * with an empty customization list. set restores the parameters and version but keeps the
 * customizations already in memory.
 */
package com.apptimize;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Stores a StateSyncer's per-experiment user stats (the entries of its state, with the state's version). */
final class ApplicationDataHandler extends ApiRequest<JSONObject> {
    private final StateSyncer owner;
    private final Config config;

    ApplicationDataHandler(StateSyncer owner, Config config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    String getName() {
        return "userStats";
    }

    @Override
    JSONObject get() throws JSONException {
        ResultsV3 state = owner.getState();
        return new ResultsV3(state.getAssetParameters(), new ArrayList<AssetData>(), state.getVersion()).toJson();
    }

    @Override
    void set(JSONObject value) {
        // A missing stored value leaves the in-memory state untouched.
        if (value == null) {
            return;
        }
        try {
            ResultsV3 stored = ResultsV3.fromJson(value, config);
            // The state is swapped under the owner's lock in a single assignment, so other code
            // that takes that lock never sees stored parameters paired with stale customizations.
            // A stored value that cannot be parsed is only logged, and the current state is kept.
            synchronized (owner) {
                owner.state = new ResultsV3(stored.getAssetParameters(), owner.state.getCustomizations(), stored.getVersion());
            }
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(ApplicationDataHandler.class.getSimpleName(), "", e);
        }
    }
}
