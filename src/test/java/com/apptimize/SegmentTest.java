/*
 * Drives FetchManager's callback by hand: one segment URL fails and one succeeds, and the test
 * checks that only the successful set is stored on the Connection. It then checks that INTERSECTS
 * conditions built in code on that URL match against it. The FetchManager is reached through the
 * Connection's ApptimizeSession2 field, found by reflection.
 */
package com.apptimize;

import com.apptimize.stubs.MetadataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Fetched segment sets stored by URL and used by conditions. Metadata cannot name the URLs (hidden ""
 * condition keys and URL pattern), so the results go to the started session's FetchManager's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentTest {
    @Test
    public void fetchedSegmentSetsAreStoredAndMatchedByConditions() throws Exception {
        try (MetadataServer server = MetadataFixtures.start("app8")) {
            Connection connection = Apptimize.sdk.getExperimentManager();
            ApptimizeSession2 sets = null;
            // The field is found by its type. If several fields have that type, the last one wins;
            // if none does, sets stays null and the next statement fails.
            for (Field field : Connection.class.getDeclaredFields()) {
                if (field.getType() == ApptimizeSession2.class) {
                    field.setAccessible(true);
                    sets = (ApptimizeSession2) field.get(connection);
                }
            }
            AtomicBoolean done = new AtomicBoolean();
            // The callback expects two results and runs the done action once both are in.
            // FailurePolicy.CONTINUE lets a failure count toward the two without stopping the
            // rest.
            FetchCountingCallback callback = new FetchCountingCallback((FetchManager) sets.getState(),
                    new AtomicInteger(2), () -> done.set(true), FailurePolicy.CONTINUE);
            String url = server.url("/segments/vip");
            // One result is still missing, so done stays false.
            callback.onFailure(server.url("/segments/gone"));
            assertFalse(done.get());
            callback.onFetched(url, new HashSet<String>(Arrays.asList("u1", "u2")));
            // The second result completes the count; done is set asynchronously, hence the wait.
            assertTrue(MetadataFixtures.await(done::get));
            assertEquals(new HashSet<String>(Arrays.asList("u1", "u2")), connection.getVariantSets().get(url));
            // Only the successful URL is stored, because the failed one leaves no entry.
            assertEquals(1, connection.getVariantSets().size());

            Set<String> wanted = new HashSet<String>(Arrays.asList("u2", "u9"));
            // The two sets share u2, so INTERSECTS holds; the singleton {u9} shares nothing and
            // does not.
            assertEquals(true, MetadataFixtures.condition(Operator.INTERSECTS, new StringProvider(url), wanted)
                    .evaluate(connection.buildContext()));
            assertEquals(false, MetadataFixtures.condition(Operator.INTERSECTS, new StringProvider(url),
                    Collections.singleton("u9")).evaluate(connection.buildContext()));
        }
    }
}
