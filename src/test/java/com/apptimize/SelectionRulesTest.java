/*
 * Checks variant selection in two layers. Variant.assign draws one variant per test by weight,
 * seeded per install, and gives the same result for the same seed. ExperimentSyncManager, wired by
 * hand with its own stores and a goals sink, then processes a whole metadata document
 * asynchronously. The test checks the chosen variant's values, the goals and the conditional
 * bundles it keeps, and how enabled ids passed to refresh override the allocation.
 */
package com.apptimize;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Variant selection: allocation by weight, targeting of variants, values and bundles, enabled ids, goals. */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {
    @Test
    public void allocationPicksByWeightStablyPerSeed() {
        // Tests 1, 3 and 4 are the keys of the assigned map. Test 1 weighs 0 against 5, so 12 must
        // always win. Test 3 has equal weights, so both variants should show up over many seeds.
        // Test 4's only variant has weight 0, so test 4 is never assigned.
        List<Variant> allocations = Arrays.asList(new Variant(1, 11, 0), new Variant(1, 12, 5), new Variant(3, 31, 1),
                new Variant(3, 32, 1), new Variant(4, 41, 0));
        Set<Long> chosenForTest3 = new HashSet<Long>();
        for (int i = 0; i < 50; i++) {
            // the start seeds the draw with the hash of the install's UUID
            long seed = UUID.nameUUIDFromBytes(new byte[] {(byte) i}).toString().hashCode();
            Map<Long, Long> assigned = Variant.assign(allocations, seed);
            assertEquals(Long.valueOf(12), assigned.get(1L));
            // A second call with the same seed must return an equal map, which shows the draw
            // depends only on the seed.
            assertEquals(assigned, Variant.assign(allocations, seed));
            assertFalse(assigned.containsKey(4L));
            chosenForTest3.add(assigned.get(3L));
        }
        // Across the 50 seeds, both of test 3's equally weighted variants were chosen at least
        // once.
        assertEquals(new HashSet<Long>(Arrays.asList(31L, 32L)), chosenForTest3);
    }

    @Test
    public void processedMetadataKeepsTheAllocatedTargetedVariantsOrTheEnabledOnes() throws Exception {
        // "" is the hidden key of ConditionSet: {'x': 1} under it is a condition that cannot be decided
        String metadata = ("{'version': 5, 'tests': ["
                + "{'id': 11, 'testId': 1, 'name': 'colorTest', 'variant': 'red', 'goals': ['redGoal'],"
                + " 'values': [{'type': 'string', 'key': 'color', 'value': 'red'}]},"
                + "{'id': 12, 'testId': 1, 'name': 'colorTest', 'variant': 'blue', 'goals': ['blueGoal'],"
                + " 'values': [{'type': 'string', 'key': 'color', 'value': 'blue'},"
                + " {'type': 'int', 'key': 'hidden', 'value': 3, '': [{'x': 1}]}]},"
                + "{'id': 31, 'testId': 3, 'name': 'targeted', 'variant': 'only', '': [{'x': 1}],"
                + " 'values': [{'type': 'double', 'key': 'price', 'value': 2.5}]}],"
                + " 'allocations': [{'testId': 1, 'id': 11, 'weight': 0}, {'testId': 1, 'id': 12, 'weight': 5}],"
                + " 'conditionalBundles': [{'bundle': {'': []}}]}").replace('\'', '"');
        // The manager is wired by hand: two separate DataStores, no BitmapSinks, goals captured
        // through goals::set, and an empty attribute map.
        Config config = new Config();
        config.setEventSource(new EventSource());
        AtomicReference<Set<String>> goals = new AtomicReference<Set<String>>();
        DataStore store = new DataStore(RuntimeEnvironment.getApplication(), "t2selection");
        ExperimentSyncManager manager = new ExperimentSyncManager(new StateHolder(store, config, false), store,
                new DataStore(RuntimeEnvironment.getApplication(), "t2preview"), new ArrayList<BitmapSink>(), null,
                goals::set, new FeatureFlags(7, new HashMap<String, Boolean>()), "app", "session", config,
                Collections::emptyMap);
        // A context with every reference null and both numbers zero.
        EvalContext context = new EvalContext(null, null, null, null, null, null, 0, 0);

        // enqueue processes the document asynchronously, so the results are polled for.
        manager.enqueue(Experiment.fromJson(new JSONObject(metadata), config), "hash", "etag", new ResultsV3(),
                Collections.<Long>emptySet(), context);
        assertTrue(MetadataFixtures.await(() -> Collections.singleton(12L).equals(manager.getExperimentIds())));
        SyncState state = manager.getState();
        // Only color remains. Blue's "hidden" value carries a condition that cannot be decided and
        // is dropped, and test 3 has no allocation.
        assertEquals(Collections.singleton("color"), state.getValues().keySet());
        assertEquals("blue", state.getValues().get("color").getValue());
        assertEquals(Long.valueOf(12), state.getExperimentIds().get("color"));
        // Only the goals of the chosen variant are reported, so redGoal is absent.
        assertEquals(Collections.singleton("blueGoal"), goals.get());
        // The conditional bundle has an empty condition list and is kept.
        assertEquals(1, state.getBundles().size());

        // an enabled id replaces the allocated choice; none enabled returns to it
        manager.refresh(new ResultsV3(), Collections.singleton(11L), context, () -> { });
        assertTrue(MetadataFixtures.await(() -> Collections.singleton(11L).equals(manager.getExperimentIds())));
        assertEquals("red", manager.getState().getValues().get("color").getValue());
        manager.refresh(new ResultsV3(), Collections.<Long>emptySet(), context, () -> { });
        assertTrue(MetadataFixtures.await(() -> Collections.singleton(12L).equals(manager.getExperimentIds())));

        // root conditions that do not hold keep the conditional bundles out, not the variants
        manager.enqueue(Experiment.fromJson(new JSONObject(metadata.replace("\"version\": 5",
                "\"version\": 6, \"\": [{\"x\": 1}]")), config), "hash", "etag6", new ResultsV3(),
                Collections.<Long>emptySet(), context);
        assertTrue(MetadataFixtures.await(() -> manager.getState().getState().getContent().getVersion() == 6));
        // The root condition removes the conditional bundle, while the allocated variant 12 stays.
        assertEquals(0, manager.getState().getBundles().size());
        assertEquals(Collections.singleton(12L), manager.getExperimentIds());
    }
}
