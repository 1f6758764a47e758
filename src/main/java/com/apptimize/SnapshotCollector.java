/*
 * Visitor that fills collections supplied by the caller, in place, during a metadata walk. Each
 * variant that passes inEffect goes into enrolled, and into chosen with its stored result entry or
 * a new one. Each passing ExperimentValue is stored by key, together with the id of the variant
 * that route reports as current, and each passing BundleValue adds its bundle. setRoute and
 * setInEffect must be called before the walk, because accept uses both.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what the variants in effect give: their ids and result entries, the values by key with the id
 * of the variant each comes from, and their bundles of visual changes.
 */
final class SnapshotCollector extends AcceptAllVisitor {
    private final Map<Long, AssetData> results;
    private final Map<Long, AssetData> chosen;
    private final Set<Long> enrolled;
    private final Map<String, ExperimentValue> values;
    private final Map<String, Long> experimentIds;
    private final List<UpdateBundle> bundles;
    private RouteFilter route;
    private CombinedFilter inEffect;

    SnapshotCollector(Map<Long, AssetData> results, Map<Long, AssetData> chosen, Set<Long> enrolled,
                      Map<String, ExperimentValue> values, Map<String, Long> experimentIds,
                      List<UpdateBundle> bundles, Config config) {
        this.results = results;
        this.chosen = chosen;
        this.enrolled = enrolled;
        this.values = values;
        this.experimentIds = experimentIds;
        this.bundles = bundles;
    }

    /**
     * Returns the filter it stores, so setting it and using it can be one expression; the route
     * has to be visiting the same walk for getCurrent to be right.
     */
    static RouteFilter setRoute(SnapshotCollector collector, RouteFilter route) {
        collector.route = route;
        return route;
    }

    static CombinedFilter setInEffect(SnapshotCollector collector, CombinedFilter inEffect) {
        collector.inEffect = inEffect;
        return inEffect;
    }

    @Override
    public boolean accept(Experiment2 experiment) {
        // A variant not in effect is rejected and nothing is recorded for it; the false answer
        // lets the walk skip it.
        if (!inEffect.accept(experiment)) {
            return false;
        }
        long id = experiment.getId();
        enrolled.add(id);
        AssetData result = results.get(id);
        // An existing result entry is kept, so stats gathered earlier carry over; only a variant
        // without one gets a new AssetData.
        chosen.put(id, result != null ? result : new AssetData(experiment));
        return true;
    }

    @Override
    public boolean accept(Debug value) {
        if (!inEffect.accept(value)) {
            return false;
        }
        if (value instanceof ExperimentValue) {
            String key = ((ExperimentValue) value).getKey();
            // A later value with the same key replaces an earlier one; e.g. if two variants set
            // key k, the one visited last stays.
            values.put(key, (ExperimentValue) value);
            Experiment2 owner = route.getCurrent();
            // A value outside any variant is still kept in values, but no experiment id is
            // recorded for it.
            if (owner != null) {
                experimentIds.put(key, owner.getId());
            }
        } else if (value instanceof BundleValue) {
            bundles.add(((BundleValue) value).getBundle());
        }
        return true;
    }
}
