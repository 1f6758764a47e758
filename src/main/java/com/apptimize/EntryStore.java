/*
 * Keeps an ordered, persisted log of records such as events, acknowledgements, flushes, snapshots
 * and batches, and moves them to storage through a queue. Callers hand in builders. These are
 * stamped with a wall-clock start time, a strictly rising sequence derived from lastTimestamp,
 * elapsed-since-boot time, the clock offset and key-provider attributes, then posted as an
 * EntryAddTask to the serial scheduler. On the worker thread, handleRequest gives each record an
 * event id, substitutes an overflow record once 1000 are pending, enqueues it and flushes in
 * IMMEDIATE mode. onResponse removes sent entries in one writer transaction, appends a response
 * record and recounts pending.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryStore {

    private static final String logTag = EntryStore.class.getSimpleName();

    /**
     * Source of both StorageCursor readers and ResultListener writers over the persisted entries.
     */
    private final DataStore storage;
    private final KeyStore keyProvider;
    final Config context;
    // Offset between wall-clock time and time since boot, taken once at class load
    private static final long clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private final Persister queue;
    private final SerialExecutor scheduler;
    private final EventProcessor processor;

    /**
     * Task registered through TaskBuilder for the EntryStore method that takes a RecordBuilder and
     * an EntryStoreFlusher; it stays null if that lookup throws NoSuchMethodException.
     */
    PendingTask pendingCheck;

    /**
     * Set once by shutdown and checked at the top of handleRequest, process, processChecked and
     * recordClockChange, which then do nothing.
     */
    private volatile boolean stopped = false;
    /**
     * Set by submit according to whether the built record's status is 14; while set, submitBatch
     * drops batches unless traceOn is on.
     */
    private boolean paused = false;
    /**
     * Last event id handed out; assignSequence pre-increments, so with a seed of 41 the next
     * record gets 42.
     */
    private long sequence;
    /**
     * Highest sequence handed out by applyTimestamps, so records keep a rising order even when the
     * wall clock stalls; only recordClockChange moves it backwards.
     */
    private long lastTimestamp;
    /**
     * Number of records believed stored or queued, checked against the cap of 1000 and recomputed
     * from storage after every response.
     */
    private int pendingCount;
    /**
     * Metadata of the latest record; null until a stored or handled record supplies it, and
     * checkConsistency skips its check while null.
     */
    private Map<String, Object> metadata;


    /**
     * Opened by markReady; reset swaps in a new latch, so a markReady call reaching the old
     * instance does not open the new one.
     */
    CountDownLatch readyLatch = new CountDownLatch(1);

    /**
     * Sequence as seeded from storage, reported in both diagnostic events to compare with the
     * current sequence.
     */
    private long startSequence;

    public EntryStore(DataStore storage, KeyStore keyProvider, EventProcessor processor,
               SyncListener listener, Config context, Persister queue,
               SerialExecutor scheduler) {
        this.storage = storage;
        this.keyProvider = keyProvider;
        this.processor = processor;
        this.sequence = 0;
        this.lastTimestamp = 0;
        this.pendingCount = 0;
        this.context = context;
        this.queue = queue;
        this.scheduler = scheduler;
        // If the method lookup fails, the error is logged and construction goes on with
        // pendingCheck null.
        try {
            this.pendingCheck = new TaskBuilder(this).registerMethod(strings[28], TaskBuilder
                    .findMethod(EntryStore.class, 0, RecordBuilder.class, EntryStoreFlusher.class)).build(context
                    .getWorker());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorTaggedThrowable(logTag, strings[29], e);
        }

        // Seeds sequence, lastTimestamp, metadata and pendingCount from the first stored entry and
        // the entry count; with empty storage peek gives null and all four keep their defaults.
        StorageCursor pendingCursor = storage.getStorage().openReader();
        try {
            JSONObject firstEvent = pendingCursor.peek();
            int pending = pendingCursor.size();
            pendingCursor.flush();
            if (firstEvent != null) {
                this.sequence = ApptimizeSettings.parseSequence(firstEvent);
                this.lastTimestamp = ApptimizeSettings.parseTimestamp(firstEvent);
                metadata = Collections.unmodifiableMap(
                        new HashMap<>(ApptimizeSettings.parseMetadata(firstEvent)));
                pendingCount = pending;
            }
        } catch (JSONException ex) {
            // A parse failure leaves whatever fields were already assigned, so sequence may be
            // seeded while lastTimestamp and pendingCount still hold 0.
            ApptimizeLogger.errorTaggedThrowable(logTag, strings[30], ex);
        } finally {
            // Runs even after a parse failure, so the reader is always released.
            pendingCursor.clear();
        }

        startSequence = this.sequence;
        // Registration happens last, so the listener only sees a fully seeded store.
        listener.register(this);
    }

    public synchronized void shutdown() {
        stopped = true;
        // Stopping the queue after setting the flag means no new record reaches it through the
        // guarded entry points.
        queue.stop();
    }

    public void reset() {
        // The latch is replaced before the task is scheduled, so a markReady issued by that work
        // opens the new latch.
        readyLatch = new CountDownLatch(1);
        scheduler.execute(new ScheduleTask(this));
    }

    public void markReady() {
        readyLatch.countDown();
    }

    synchronized void handleRequest(RecordBuilder<?, ?> input, EntryStoreFlusher mode) {
        if (stopped) {
            return;
        }

        // Must run on the context's worker; submit reaches here only through an EntryAddTask on
        // the scheduler.
        context.getWorker().assertCurrentThread();
        assignSequence(input);
        ApptimizeSettings result = input.build();

        int statusCode = result.getStatus();

        // When the issued id is behind the built record's serverTime, a DIAGNOSTIC event with the
        // start sequence, current sequence, pending count and serverTime is tracked, and the
        // record is still stored.
        if (sequence < result.serverTime) {
            Map<String, Object> diagnosticProperties = new HashMap<>();
            diagnosticProperties.put(strings[25], strings[23]);
            diagnosticProperties.put(strings[20], startSequence);
            diagnosticProperties.put(strings[27], sequence);
            diagnosticProperties.put(strings[24], pendingCount);
            diagnosticProperties.put(strings[21], result.serverTime);

            context.getEventTracker().track(EventType.DIAGNOSTIC,
                    diagnosticProperties);

            ApptimizeLogger.error(logTag, strings[19] + diagnosticProperties);
        }

        // At exactly 1000 pending the record is swapped for an overflow record. pendingCount then
        // becomes 1001, so later records take the branch below and are dropped until onResponse
        // recounts. The swap also uses a second event id: with sequence 41 the dropped input had
        // 42 and the overflow record gets 43.
        if (pendingCount == 1000) {
            if (statusCode != ApptimizeSettings.OVERFLOW) {
                result = buildOverflowRecord(pendingCount);
            }
        } else if (pendingCount > 1000) {
            ApptimizeLogger.warningTagged(logTag, strings[26]);
            return;
        }

        // Only logs on a metadata mismatch; the record is enqueued either way.
        checkConsistency(result);

        queue.enqueue(result);
        try {
            // A JSON failure here is only warned about, and the record still counts as pending.
            processor.update(result.getIds());
        } catch (JSONException ex) {
            ApptimizeLogger.warningThrowable(logTag, strings[22], ex);
        }
        pendingCount++;
        metadata = result.getMetadata();

        // DEFERRED records wait in the queue until a later flush, such as the one in readPending.
        if (mode == EntryStoreFlusher.IMMEDIATE) {
            queue.flush();
        }
    }

    protected synchronized void submit(RecordBuilder<?, ?> input, EntryStoreFlusher mode) {
        // The builder is built here only to read its status; handleRequest builds it again after
        // assigning the event id.
        paused = input.build().getStatus() == 14;

        // Checked on the caller's thread before the builder is handed to the scheduler thread.
        CryptoUtils.checkSerializable(input);

        scheduler.execute(new EntryAddTask(this, input, mode));
    }

    private synchronized void checkConsistency(ApptimizeSettings result) {
        context.getWorker().assertCurrentThread();
        // Logs when the new metadata differs from the previous one, except for records with a
        // fixed version string or a serverTime of 1.
        if (metadata != null && !MetadataComparer.mapsEqual(result.getMetadata(), metadata)
                && !result.getVersion().equals(strings[2]) &&
                (result.serverTime != 1)) {
            ApptimizeLogger.errorUntracked(logTag, strings[1]);
        }
    }

    /**
     * Generic events, participation, snapshots and both kinds of acknowledgement flush at once;
     * custom events, flush requests and batches are deferred.
     */
    protected synchronized void recordEvent(String name, EventType type,
                                            Map<String, Object> properties) {

        process(EventBuilder.create().setName(name).setType(type).setProperties(properties), EntryStoreFlusher.IMMEDIATE);
    }

    protected synchronized void recordCustomEvent(String name,
                                                  Map<String, Object> properties) {

        process(NamedRecord.create().setEventName(name).setProperties(properties), EntryStoreFlusher.DEFERRED);
    }

    protected synchronized void recordParticipation(long experimentId) {
        process(FetchBuilder.create().setDelayMs(experimentId), EntryStoreFlusher.IMMEDIATE);
    }

    protected synchronized void requestFlush() {
        process(FlushBuilder.create(), EntryStoreFlusher.DEFERRED);
    }

    protected synchronized void requestSnapshot() {
        process(SnapshotBuilder.create(), EntryStoreFlusher.IMMEDIATE);
    }

    protected synchronized void acknowledge(int count, Set<Long> eventIds) {

        process(AckBuilder.create().setCount(count).setEventIds(eventIds), EntryStoreFlusher.IMMEDIATE);
    }

    /**
     * Writes a marker record for a backwards clock jump. Its previous timestamp is the old
     * lastTimestamp plus one, and lastTimestamp is pulled back to the new time. It skips
     * applyTimestamps and calls submit directly, so it cannot trigger itself again.
     */
    private synchronized void recordClockChange(long startTime, long endTime) {

        if (stopped) {
            return;
        }

        BaseBuilder builder = StampBuilder.create();
        // Example: with lastTimestamp 1,000,000 and a clock reading of 900,000, the marker carries
        // 1,000,001 as previous and 900,000 as timestamp. The record being stamped then gets
        // sequence 900,001.
        long backTime = lastTimestamp + 1;
        builder.setSequence(startTime);
        this.lastTimestamp = startTime;
        builder.setEndTime(endTime);
        builder.setClockOffset(clockOffset);
        attachAttributes(builder);
        builder.setPreviousTimestamp(backTime).setTimestamp(startTime);

        submit(builder, EntryStoreFlusher.DEFERRED);
    }

    /**
     * Stamped with the current time and its own event id; the retry count carries the pending
     * total, such as 1000.
     */
    private synchronized ApptimizeSettings buildOverflowRecord(int pendingCount) {
        context.getWorker().assertCurrentThread();
        RetryRecordBuilder input = BatchQueryFactory.create();
        stampTime(input);
        assignSequence(input);
        return input.setRetryCount(pendingCount).build();
    }

    private synchronized ApptimizeSettings parseResponse(List<JSONObject> events,
                                                   HttpURLConnection connection) {
        context.getWorker().assertCurrentThread();
        // Both ends stay -1 when the sent list is empty or its entry fails to parse.
        long firstSequence = -1;
        long lastSequence = -1;
        try {
            firstSequence = events.isEmpty() ? -1 : ApptimizeSettings.parseSequence(events.get(0));
        } catch (JSONException ex) {
            ApptimizeLogger.errorTaggedThrowable(logTag, strings[10], ex);
        }
        try {
            lastSequence = events.isEmpty() ? -1 : ApptimizeSettings.parseSequence(events.get(events.size() - 1));
        } catch (JSONException ex) {
            ApptimizeLogger.errorTaggedThrowable(logTag, strings[14], ex);
        }
        // Stays -1 when the header is missing or its date cannot be parsed.
        long responseTime = -1;
        String dateString = connection.getHeaderField(strings[8]);
        if (dateString != null) {
            try {
                Date responseDate = new SimpleDateFormat(strings[9])
                        .parse(dateString);
                responseTime = responseDate.getTime();
            } catch (ParseException ex) {
                ApptimizeLogger.errorThrowable(logTag, strings[12] + dateString, ex);
                if (ApptimizeSettings.traceOn) {
                    ApptimizeLogger.info(logTag, strings[7]);
                }
            }
        } else {
            ApptimizeLogger.info(logTag, strings[7]);
        }

        ResponseBuilder builder = ResponseBuilderFactory.create();
        stampTime(builder);
        assignSequence(builder);
        ApptimizeSettings result = builder
                .setResponseTime(responseTime).setFirstSequence(firstSequence).setLastSequence(lastSequence).build();

        // A DIAGNOSTIC event is tracked when the last sent sequence is not below the new record's
        // serverTime; the record is still returned.
        if (lastSequence >= result.serverTime) {
            Map<String, Object> diagnosticProperties = new HashMap<>();
            diagnosticProperties.put(strings[4], strings[6]);
            diagnosticProperties.put(strings[11], startSequence);
            diagnosticProperties.put(strings[13], sequence);
            diagnosticProperties.put(strings[5], pendingCount);
            diagnosticProperties.put(strings[3],
                    result.serverTime);
            context.getEventTracker().track(EventType.DIAGNOSTIC,
                    diagnosticProperties);
            ApptimizeLogger.error(logTag, strings[15] + diagnosticProperties);
        }

        return result;
    }

    protected synchronized void acknowledgeIds(Set<Long> eventIds) {
        EntryFilter filter = AttributeSource.createFilter();
        Map<String, Object> attributes = keyProvider.getAttributes(filter);
        // The attributes go in as parameters here, and process attaches the current attributes
        // again through stampTime.
        process(AckIdsBuilder.create().setSampleIds(eventIds).setParameters(attributes), EntryStoreFlusher.IMMEDIATE);
    }

    protected synchronized void submitBatch(List<EventRecord> input) {
        // When traceOn is on, a paused store still records the batch after the debug log.
        if (paused) {
            ApptimizeLogger.debug(logTag, strings[0]);
            if (!ApptimizeSettings.traceOn) {
                return;
            }
        }
        process(BatchBuilder.create().setItems(input), EntryStoreFlusher.DEFERRED);
    }

    protected synchronized void onEvents(List<EventRecord> result) {

    }

    /**
     * Stamps the builder with the current clocks, so ordering follows the time of this call.
     */
    protected synchronized void process(RecordBuilder<?, ?> builder, EntryStoreFlusher mode) {
        if (stopped) {
            return;
        }

        stampTime(builder);

        submit(builder, mode);
    }

    /**
     * Keeps the start and end times already on the builder, so its sequence is derived from that
     * earlier start time.
     */
    protected synchronized void processChecked(RecordBuilder<?, ?> builder, EntryStoreFlusher mode) {
        if (stopped) {
            return;
        }

        long startTime = builder.getStartTime();
        long endTime = builder.getEndTime();
        stamp(builder, startTime, endTime);

        submit(builder, mode);
    }

    private synchronized void stampTime(RecordBuilder<?, ?> input) {
        stamp(input, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    /**
     * Timestamps come first because applyTimestamps may record a clock change before the
     * attributes are attached.
     */
    private synchronized void stamp(RecordBuilder<?, ?> input, long startTime, long endTime) {
        applyTimestamps(input, startTime, endTime);
        attachAttributes(input);
    }

    private synchronized void applyTimestamps(RecordBuilder<?, ?> input, long startTime,
                                              long endTime) {
        // A clock that went back by a minute or more is recorded first
        if (startTime <= lastTimestamp - 60000) {
            recordClockChange(startTime, endTime);
        }

        input.setStartTime(startTime);
        // Example: with lastTimestamp 5000, a start of 5200 gives sequence 5200, or 5201 when
        // traceOn is on. A start of 5000 or 4990 gives 5001, so each sequence is above the
        // previous one.
        if (startTime > lastTimestamp) {
            input.setSequence(startTime);
            lastTimestamp = startTime;
            if (ApptimizeSettings.traceOn) {
                input.setSequence(lastTimestamp + 1);
                lastTimestamp++;
            }
        } else {
            input.setSequence(lastTimestamp + 1);
            lastTimestamp++;
        }

        input.setEndTime(endTime);
        // The offset is fixed at class load, so it is the same for every record.
        input.setClockOffset(clockOffset);
    }

    private synchronized void attachAttributes(RecordBuilder<?, ?> input) {
        EntryFilter filter = AttributeSource.createFilter();
        Map<String, Object> attributes = keyProvider.getAttributes(filter);
        input.setAttributes(attributes);
    }

    private synchronized void assignSequence(RecordBuilder<?, ?> input) {
        // Event ids come from a counter separate from the timestamp sequence.
        input.setEventId(++sequence);
    }

    protected synchronized List<JSONObject> readPending() {
        context.getWorker().assertCurrentThread();
        // Flushing first moves queued records into storage, so the list includes them.
        queue.flush();
        StorageCursor cursor = storage.getStorage().openReader();
        List<JSONObject> events = new ArrayList<>();
        try {
            events = cursor.getEntries();
            cursor.flush();
        } finally {
            cursor.clear();
        }
        return events;
    }


    protected synchronized boolean hasPending() {
        // Returns false while the worker is not running, without reaching countPending's
        // worker-thread assertion.
        if (!context.getWorker().isRunning()) return false;
        return countPending() != 0;
    }

    protected synchronized int countPending() {
        context.getWorker().assertCurrentThread();
        StorageCursor cursor = storage.getStorage().openReader();
        int count = 0;
        try {
            count = cursor.size();
            cursor.flush();
        } finally {
            cursor.clear();
        }
        // Stored entries plus records still in the queue.
        return count + queue.size();
    }

    protected synchronized void onResponse(List<JSONObject> result,
                                           HttpURLConnection connection) {
        context.getWorker().assertCurrentThread();
        // The response record is built before the writer opens, so its event id and timestamps
        // come first.
        ApptimizeSettings processResult = parseResponse(result, connection);

        boolean commit = false;
        ResultListener listener = storage.getStorage().openWriter();
        int processed;
        try {
            listener.removeAll(result);
            processed = listener.count() + queue.size();
            // The warning appears when the stored entries remaining after removal, plus the queue
            // and the sent entries, do not add up to pendingCount; processing continues.
            if (processed + result.size() != pendingCount) {
                ApptimizeLogger.warning(logTag, strings[16] + processed + strings[17] + result
                        .size() +
                        strings[18] + pendingCount);
            }
            // Same cap as handleRequest: at 1000 the response record is replaced by an overflow
            // record, and above 1000 no record is added.
            if (processed == 1000) {
                processResult = buildOverflowRecord(processed);
            } else if (processed > 1000) {
                processResult = null;
            }

            if (processResult != null) {
                checkConsistency(processResult);
                queue.enqueue(processResult);
                metadata = processResult.getMetadata();
            }

            // Queued records are written in the same writer transaction as the removal, and the
            // queue is cleared only if the transaction reached setSuccessful.
            queue.writeTo(listener);
            listener.setSuccessful();
            commit = true;
        } finally {
            listener.close();
            if (commit) {
                queue.clear();
            }
            // Recounted from storage and queue even when the write fails, so the cap check
            // restarts from real numbers.
            pendingCount = countPending();
        }
    }

    /**
     * Text looked up by fixed index for log messages, diagnostic keys and the registered method
     * name; the order of entries matters.
     */
    private final static String strings[];

    static {
        // 31 entries, filled in index order.
        String encoded[] = new String[31];
        int stringID = 0;
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";
        encoded[stringID++] = "";

        // Each string is XOR-decoded with a five-character repeating key
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int lim = chars.length;
            for (int j = 0; j < lim; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 121;
                        break;
                    case 1:
                        key = 103;
                        break;
                    case 2:
                        key = 32;
                        break;
                    case 3:
                        key = 33;
                        break;
                    default:
                        key = 36;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            encoded[i] = new String(chars).intern();
        }

        strings = encoded;
    }
}
