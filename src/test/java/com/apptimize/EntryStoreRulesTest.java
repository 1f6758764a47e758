/*
 * Exercises the event log kept by EntryStore against two real DataStore databases: "events" holds
 * the rows and "state" backs the KeyStore. store() can seed rows before newLog() builds a log, so
 * building the log must restore the next id and logical time from the newest seeded row. Log work
 * runs on a SerialExecutor over the worker's executor, and drain() waits for that work before the
 * rows are read back through MetadataFixtures.rows. Each test checks one rule: the pending limit
 * with its overflow record, the clock-change record, or the removal of rows an upload answer
 * covers.
 */
package com.apptimize;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event log's rules: ids and logical time, restore from the newest row, overflow, clock change, upload answer. */
@RunWith(RobolectricTestRunner.class)
public class EntryStoreRulesTest {
    /**
     * Shared empty property map for events that carry no properties.
     */
    private static final Map<String, Object> NONE = Collections.emptyMap();

    private final Config config = new Config();
    private SerialExecutor serial;
    private DataStore events;
    private DataStore state;

    @Before
    public void setUp() {
        EventSource worker = new EventSource();
        config.setEventSource(worker);
        Apptimize.SdkState run = new Apptimize.SdkState(true);
        run.start();
        config.setState(run);
        // Wrapping the worker's executor makes log tasks run one at a time in submission order,
        // which drain() relies on.
        serial = new SerialExecutor(worker.getExecutor());
        events = new DataStore(RuntimeEnvironment.getApplication(), "events");
        state = new DataStore(RuntimeEnvironment.getApplication(), "state");
    }

    @After
    public void tearDown() {
        events.close();
        state.close();
    }

    /**
     * Builds a fresh EntryStore over the same databases on every call, so it restores from
     * whatever rows were written earlier, whether by store() or by another log.
     */
    private EntryStore newLog() {
        return new EntryStore(events, new KeyStore(state), new EventProcessor(), new SyncListener(), config,
                events.getQueue(), serial);
    }

    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // This task is queued behind every earlier task, so the latch counts down only after they
        // have all run; the 5 s wait fails the test if they hang.
        serial.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /**
     * Writes count rows in one committed transaction, with consecutive ids from firstId and times
     * ending at newestTime; store(1, 999, t) gives ids 1 to 999 with times t - 998 to t.
     */
    private void store(long firstId, int count, long newestTime) throws Exception {
        ResultListener writer = events.openWriter();
        for (int i = 0; i < count; i++) {
            writer.add(new JSONObject().put("id", firstId + i).put("time", newestTime - count + 1 + i));
        }
        writer.setSuccessful();
        writer.close();
    }

    @Test
    public void restoresFromNewestRowAndOverflowsAtThousandPending() throws Exception {
        long ahead = System.currentTimeMillis() + 30000; // clock 30 s behind the log: no clock-change record
        store(1, 999, ahead);
        EntryStore log = newLog();
        log.recordEvent("a", EventType.METHOD, NONE);
        log.recordEvent("b", EventType.METHOD, NONE);
        log.recordEvent("c", EventType.METHOD, NONE);
        drain();

        List<JSONObject> rows = MetadataFixtures.rows(events);
        assertEquals(1001, rows.size()); // "c" is refused: more than 1000 pending
        // The first new record continues from the newest seeded row: its id is 999 + 1 = 1000 and
        // its time is ahead + 1, because the wall clock lags the log's time.
        JSONObject a = rows.get(999);
        assertEquals("a", a.getString("name"));
        assertEquals(1000, a.getLong("id"));
        assertEquals(ahead + 1, a.getLong("time"));
        JSONObject overflow = rows.get(1000); // takes the place of "b"
        assertEquals(ApptimizeSettings.OVERFLOW, overflow.getInt("status"));
        // The overflow record carries the pending count at the moment of refusal: 999 seeded rows
        // plus "a".
        assertEquals(1000, overflow.getInt("retryCount"));
        assertTrue(overflow.getLong("id") > 1000);
        assertTrue(overflow.getLong("time") > a.getLong("time"));
    }

    @Test
    public void clockBackByAMinuteIsRecordedFirst() throws Exception {
        // Here the clock lags the log by ten minutes, against 30 s in the previous test, which
        // produced no clock-change record.
        long ahead = System.currentTimeMillis() + 600000;
        store(1, 5, ahead);
        EntryStore log = newLog();
        log.recordCustomEvent("x", NONE);
        log.requestFlush();
        drain();
        log.shutdown(); // writes the deferred records

        List<JSONObject> rows = MetadataFixtures.rows(events);
        assertEquals(8, rows.size());
        // The clock-change record comes before "x" and takes id 6, after the five seeded rows; as
        // previousTime it keeps the logical time the log would have used next, ahead + 1.
        JSONObject change = rows.get(5);
        assertEquals(ApptimizeSettings.CLOCK_CHANGE, change.getInt("status"));
        assertEquals(6, change.getLong("id"));
        assertEquals(ahead + 1, change.getLong("previousTime"));
        assertTrue(change.getLong("clockTime") <= System.currentTimeMillis());
        JSONObject x = rows.get(6);
        assertEquals("x", x.getString("name"));
        assertEquals(7, x.getLong("id"));
        // After the change, times are later than clockTime even though the seeded rows were ten
        // minutes ahead.
        assertTrue(x.getLong("time") > change.getLong("clockTime"));
        // The eighth row continues both the ids and the times after "x".
        assertEquals(8, rows.get(7).getLong("id"));
        assertTrue(rows.get(7).getLong("time") > x.getLong("time"));
    }

    @Test
    public void answeredUploadRemovesItsRows() throws Exception {
        EntryStore log = newLog();
        log.recordEvent("a", EventType.METHOD, NONE);
        log.recordEvent("b", EventType.METHOD, NONE);
        drain();
        // readPending returns the rows an upload would send, here "a" and "b" with ids 1 and 2;
        // "c" is recorded afterwards, so the answer must not cover it.
        List<JSONObject> uploaded = log.readPending();
        log.recordEvent("c", EventType.METHOD, NONE);
        drain();

        // The connection does nothing on connect or disconnect; the rows are read right after
        // onResponse without drain(), so its writes must be done when it returns.
        log.onResponse(uploaded, new HttpURLConnection(null) {
            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        });
        List<JSONObject> rows = MetadataFixtures.rows(events);
        assertEquals(2, rows.size());
        assertEquals("c", rows.get(0).getString("name"));
        JSONObject response = rows.get(1);
        assertEquals(ApptimizeSettings.RESPONSE, response.getInt("status"));
        assertEquals(1, response.getLong("firstId"));
        assertEquals(2, response.getLong("lastId"));
        // The response record spans ids 1 to 2 and takes id 4, the next after the 3 given to "c";
        // it stays pending along with "c", hence a count of 2.
        assertEquals(4, response.getLong("id"));
        assertEquals(2, log.countPending());
    }
}
