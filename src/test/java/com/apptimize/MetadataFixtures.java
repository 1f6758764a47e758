/*
 * Shared helpers for the metadata tests. They provide a canned metadata document, and a start
 * routine that serves that document from MetadataServer and points the library's facade at the
 * server. They also build a Condition by reflection, take a snapshot of a DataStore's rows, and
 * offer a polling wait that also drains the Robolectric main looper. A test calls start() before
 * using the facade, and uses await() to wait for the asynchronous sync to land.
 */
package com.apptimize;

import android.os.Looper;

import com.apptimize.stubs.MetadataServer;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Metadata the tests serve, the start with it, conditions built in code, a bounded wait. */
final class MetadataFixtures {
    private MetadataFixtures() {
    }

    /**
     * Two experiments: test 1 "colorTest" (variants red / blue, allocated 0 / 100, so blue is chosen) sets the
     * variables "color" and "size" (kept at its default); test 2 "codeTest" runs the code-block method "variation1".
     */
    static String twoExperiments() {
        // The document is written with single quotes for readability, and every one of them
        // becomes a double quote at the end, so no value may contain an apostrophe. The key of the
        // code block is computed by Debug.buildKey rather than written out, so it matches the key
        // the library derives. Only test 1 has allocation entries.
        return ("{'version': 3, 'tests': ["
                + "{'id': 11, 'testId': 1, 'name': 'colorTest', 'variant': 'red', 'lastRun': 1000,"
                + " 'values': [{'type': 'string', 'key': 'color', 'value': 'red'}]},"
                + "{'id': 12, 'testId': 1, 'name': 'colorTest', 'variant': 'blue', 'lastRun': 2000,"
                + " 'values': [{'type': 'string', 'key': 'color', 'value': 'blue'},"
                + " {'type': 'int', 'key': 'size', 'value': 7, 'usesDefault': true}]},"
                + "{'id': 21, 'testId': 2, 'name': 'codeTest', 'variant': 'variation1',"
                + " 'values': [{'type': 'code', 'key': '" + Debug.buildKey("", null, "codeTest")
                + "', 'value': 'variation1'}]}],"
                + " 'allocations': [{'testId': 1, 'id': 11, 'weight': 0}, {'testId': 1, 'id': 12, 'weight': 100}]}").replace('\'', '"');
    }

    /** Starts a metadata stand-in serving twoExperiments() and the library's facade against it. */
    static MetadataServer start(String appKey) throws Exception {
        MetadataServer server = MetadataServer.start();
        server.setMetadata(appKey, twoExperiments());
        // The 5000 ms metadata timeout bounds how long the start may wait for the first fetch from
        // this server.
        Apptimize.setup(RuntimeEnvironment.getApplication(), appKey,
                new ApptimizeOptions().setServerUrl(server.getBaseUrl()).setUpdateMetaDataTimeout(5000L));
        return server;
    }

    /**
     * A condition built in code: the JSON keys Condition.parse reads are hidden (""), so metadata cannot name
     * an attribute. Reaches Condition's private constructor by its parameter types.
     */
    static Condition condition(Operator operator, Provider provider, Object value) throws Exception {
        // The constructor is found by its exact parameter list, so a change to that list makes
        // this throw NoSuchMethodException. The value type is derived from the operator, and the
        // Config argument is null.
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class, Provider.class,
                Operator.class, Object.class, Config.class);
        constructor.setAccessible(true);
        return constructor.newInstance(Condition.valueTypeFor(operator), provider, operator, value, null);
    }

    /** @return the rows a store holds now */
    static List<JSONObject> rows(DataStore store) {
        // The cursor is cleared in finally, so it is released even when getEntries throws.
        StorageCursor cursor = store.openReader();
        try {
            return cursor.getEntries();
        } finally {
            cursor.clear();
        }
    }

    /** Polls (running posted main-looper work) until the condition holds or 5 s pass. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // Runs main-looper tasks posted by background work. Without this, results that are
            // delivered through the main thread would never arrive under Robolectric. A condition
            // that returns null counts as not yet met. With 20 ms sleeps, the condition is checked
            // about 250 times before the wait gives up.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
