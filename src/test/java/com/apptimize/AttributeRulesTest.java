/*
 * Tests attribute storage at three levels. AttributeSource merges, removes, filters and
 * round-trips values per Scope. AttributeSyncer saves registered attributes to a DataStore after a
 * delay, and a fresh syncer on a reopened store loads them back. DataStore batches and writers
 * that are closed without a commit leave nothing behind. Held holds a registered value, and a
 * BitmapListener whose flush releases a semaphore marks each completed save.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scoped attributes, their debounced saving and reloading, and the stores' transactions. */
@RunWith(RobolectricTestRunner.class)
public class AttributeRulesTest {

    /**
     * Builds a map from alternating keys and values, so map("a", 1, "b", "x") gives {a=1, b=x}. An
     * odd count of arguments throws ArrayIndexOutOfBoundsException, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void scopesMergeRemoveAndFilter() throws Exception {
        AttributeSource source = new AttributeSource();
        assertTrue(source.merge(Scope.CUSTOM, map("a", 1, "b", "x")));
        assertFalse(source.merge(Scope.CUSTOM, map("a", 1.0))); // same number
        assertTrue(source.merge(Scope.USER, map("a", 2)));
        // The merged Integer 1 reads back equal to a Double 1.0, and the USER merge of a left the
        // CUSTOM value untouched, so the scopes are kept apart.
        assertEquals(map("a", 1.0, "b", "x"), source.getUnqualified(Scope.CUSTOM));
        assertTrue(source.merge(Scope.CUSTOM, map("b", null))); // null removes
        assertFalse(source.merge(Scope.CUSTOM, map("b", null)));
        // removeQualified empties the whole USER scope, while CUSTOM keeps only a, since b was
        // removed by the null merge above.
        source.removeQualified(Scope.USER);
        assertTrue(source.getUnqualified(Scope.USER).isEmpty());
        assertEquals(map("a", 1.0), source.getUnqualified(Scope.CUSTOM));

        AttributeSource stored = AttributeSource.fromJson(new JSONObject().put("custom.a", 1).put("plain", 2));
        assertEquals(map("custom.a", 1), stored.filter(AttributeSource.createFilter())); // scoped keys only
        // An unprefixed key read by fromPrefixedJson comes back under Scope.USER.
        assertEquals(map("k", "v"), AttributeSource.fromPrefixedJson(new JSONObject().put("k", "v"))
                .getUnqualified(Scope.USER));
        // toJson followed by fromJson reproduces the full map, so nothing is lost or renamed in
        // the round trip.
        assertEquals(source.getMap(), AttributeSource.fromJson(source.toJson()).getMap());
    }

    /** A value stored under a name. */
    private static final class Held extends ApiRequest<Long> {
        /**
         * Chooses both the name, "transient" or "held", and what isTransient reports, so two
         * instances registered under the same longAttribute stay distinct.
         */
        private final boolean transientValue;
        Long value;

        Held(boolean transientValue) {
            this.transientValue = transientValue;
        }

        @Override
        String getName() {
            return transientValue ? "transient" : "held";
        }

        @Override
        Long get() throws JSONException {
            // A negative value makes get throw JSONException, the case the test uses for a value
            // that cannot be written.
            if (value != null && value < 0) {
                throw new JSONException("unwritable");
            }
            return value;
        }

        @Override
        void set(Long value) {
            this.value = value;
        }

        @Override
        boolean isTransient() {
            return transientValue;
        }
    }

    @Test
    public void savesAreDebouncedAndReloadedByANewSyncer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Config config = new Config();
        config.setEventSource(new EventSource());
        config.setDispatcher(new CallbackHost(SchedulerHolder.callbackExecutor));
        final Semaphore flushed = new Semaphore(0);
        BitmapListener listener = new BitmapListener() {
            public long getTimestamp() {
                return 0;
            }

            public void refresh() {
            }

            public void save() {
            }

            // Runs once per completed save and must run on the config's worker thread; each
            // release lets the test count saves through the semaphore.
            public void flush() {
                assertTrue(config.getWorker().isOnThread());
                flushed.release();
            }
        };
        DataStore store = new DataStore(context, "state");
        AttributeSyncer syncer = new AttributeSyncer(listener, store, config);
        Held held = new Held(false);
        Held skipped = new Held(true);
        syncer.registerAttribute(AttributeSyncer.longAttribute, held);
        syncer.registerAttribute(AttributeSyncer.longAttribute, skipped);
        // The stored value ends up as 2, not 1, because the second request made below replaces
        // this first one.
        held.value = 1L;
        skipped.value = 9L;
        syncer.scheduleSaveAfter(300);
        held.value = 2L;
        syncer.scheduleSaveAfter(300); // replaces the first request
        // One save arrives within 5 s and no second one within the following 600 ms, so the two
        // back-to-back requests collapsed into a single save.
        assertTrue(flushed.tryAcquire(5, TimeUnit.SECONDS));
        assertFalse(flushed.tryAcquire(600, TimeUnit.MILLISECONDS));
        // The store is closed and a new DataStore is opened under the same name "state", so the
        // reload below reads from storage rather than from this syncer.
        store.close();

        DataStore reopened = new DataStore(context, "state");
        AttributeSyncer next = new AttributeSyncer(listener, reopened, config);
        Held loaded = new Held(false);
        Held loadedSkipped = new Held(true);
        loadedSkipped.value = 5L;
        next.registerAttribute(AttributeSyncer.longAttribute, loaded);
        next.registerAttribute(AttributeSyncer.longAttribute, loadedSkipped);
        // loadAttributes sets every registered attribute from the store: loaded gets 2, and
        // loadedSkipped's preset 5 is replaced with null.
        next.loadAttributes();
        assertEquals(Long.valueOf(2), loaded.value);
        assertNull(loadedSkipped.value); // never written

        loaded.value = -1L; // a value that cannot be written leaves the stored one
        // A delay of 0 still goes through the worker, so the test waits on the semaphore before
        // loading again.
        next.scheduleSaveAfter(0);
        assertTrue(flushed.tryAcquire(5, TimeUnit.SECONDS));
        next.loadAttributes();
        assertEquals(Long.valueOf(2), loaded.value);
        loaded.value = null; // a null value is removed from the store
        next.scheduleSaveAfter(0);
        assertTrue(flushed.tryAcquire(5, TimeUnit.SECONDS));
        // The 3 set here is overwritten by the load, which shows the key is gone rather than left
        // untouched.
        loaded.value = 3L;
        next.loadAttributes();
        assertNull(loaded.value);
        reopened.close();
    }

    @Test
    public void unfinishedTransactionsLeaveNoTrace() throws Exception {
        DataStore store = new DataStore(RuntimeEnvironment.getApplication(), "events");
        // The batch's put and the writer's add are both closed without any commit, so the cursor
        // opened afterwards finds no key k, no rows and nothing to peek.
        StorageBatch batch = store.openBatch();
        batch.put("k", "v");
        batch.close();
        ResultListener writer = store.openWriter();
        writer.add(new JSONObject().put("id", 1));
        assertEquals(1, writer.count());
        writer.close();

        StorageCursor cursor = store.openCursor();
        try {
            assertNull(cursor.getValue("k"));
            assertEquals(0, cursor.size());
            assertNull(cursor.peek());
        } finally {
            // clear sits in finally so it runs even when an assertion throws, before the store is
            // closed.
            cursor.clear();
        }
        store.close();
    }
}
