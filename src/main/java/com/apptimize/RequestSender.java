/*
 * Keeps the SDK in step with the server on one daemon thread. After register, sync runs every
 * intervalMillis, with the first run one interval later, and requestSync queues an extra run on
 * the same thread, so syncs never overlap. Each sync asks for the metadata using the held ETag,
 * hands a new body and its ETag to the registered Connection, and, if markDirty was called since,
 * asks the connection to schedule an upload. upload builds the body once and posts it to each URL
 * in turn until one answers 2xx; when none does, the sender marks itself dirty so the next sync
 * asks for an upload again.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP client. On its own thread it fetches the app's metadata from the server (conditional on the
 * ETag it holds) and hands new metadata to the connection; when there is new data it has the connection upload it,
 * and it posts the uploads to the URLs the metadata names.
 */
final class RequestSender {
    private static final String TAG = RequestSender.class.getSimpleName();
    /**
     * Used as both the connect and the read timeout of every request, fetch and upload alike, so
     * one attempt can wait up to 15 s to connect and 15 s more on a read.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Config config;
    private final String baseUrl;
    private final String appKey;
    private final long intervalMillis;
    private final ScheduledExecutorService executor;
    /**
     * Set by register; sync and fetchMetadata call it, so it has to be set before the first sync
     * runs.
     */
    private Connection connection;
    /**
     * ETag of the last metadata accepted, null until the first 200 answer; only fetchMetadata
     * reads or writes it, and it runs only on the executor thread.
     */
    private String etag;
    /**
     * Volatile so a set from a caller's thread is seen by sync on the executor thread, which tests
     * and clears it.
     */
    private volatile boolean dirty;
    /**
     * Once true it stays true, and requestSync and sync become no-ops.
     */
    private volatile boolean stopped;

    /**
     * @param baseUrl        the server, e.g. the value of the app's base URL setting
     * @param intervalMillis time between two syncs with the server
     */
    RequestSender(Config config, String baseUrl, String appKey, long intervalMillis) {
        this.config = config;
        this.baseUrl = baseUrl;
        this.appKey = appKey;
        this.intervalMillis = intervalMillis;
        // One thread only, so scheduled and requested syncs run one after another and etag needs
        // no lock; the thread is a daemon so it never keeps the process alive.
        this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    synchronized void register(Connection connection) {
        this.connection = connection;
        // Fixed delay counts from the end of one sync to the start of the next, so a slow server
        // stretches the cycle instead of piling up runs; e.g. an interval of 60000 and a 15 s
        // fetch give a run about every 75 s.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /** Syncs with the server now. */
    void requestSync() {
        if (stopped) {
            return;
        }
        // The work is queued behind any running sync rather than done on the caller's thread,
        // keeping all network work on the sender's thread; the stopped check above avoids handing
        // work to an executor that stop has shut down, which would reject it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        });
    }

    /** There is new data to upload at the next sync. */
    void markDirty() {
        dirty = true;
    }

    void stop() {
        stopped = true;
        executor.shutdownNow();
    }

    private void sync() {
        // Without a base URL the metadata URL cannot be built, so the whole sync is skipped,
        // including the dirty check that schedules uploads.
        if (stopped || baseUrl == null) {
            return;
        }
        Flags.runGuarded(TAG, new Runnable() {
            @Override
            public void run() {
                // Fetch failures are caught and logged inside fetchMetadata, so an unreachable
                // server does not prevent the dirty check below.
                fetchMetadata();
                // The flag is cleared before the upload is scheduled, so a markDirty that arrives
                // during the upload survives to the next sync; a failed upload sets it again in
                // upload.
                if (dirty) {
                    dirty = false;
                    connection.scheduleUpload();
                }
            }
        });
    }

    private void fetchMetadata() {
        // appKey is appended without any encoding.
        String url = baseUrl + "/metadata/" + appKey;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            // A held ETag makes the request conditional, so an unchanged server copy costs a 304
            // with no body.
            if (etag != null) {
                http.setRequestProperty("If-None-Match", etag);
            }
            int status = http.getResponseCode();
            // Nothing changed: etag and the connection are left as they are.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return;
            }
            // Any other status is logged and the held etag kept, so the next sync asks again with
            // it.
            if (status != HttpURLConnection.HTTP_OK) {
                ApptimizeLogger.warning(TAG, String.valueOf(status));
                return;
            }
            String body = new String(readAll(http.getInputStream()), StandardCharsets.UTF_8);
            // The body is parsed before etag is updated, so a body that fails to parse throws
            // JSONException, gets logged, and leaves the old etag in place for the next try.
            Experiment metadata = Experiment.fromJson(new JSONObject(body), config);
            String newEtag = http.getHeaderField("ETag");
            // Becomes null if the answer has no ETag header, which makes the next request
            // unconditional.
            etag = newEtag;
            // The second argument is the URL's hash code in hex, e.g. a hash code of 255 gives
            // "ff".
            connection.trackEventDefault(metadata, Integer.toHexString(url.hashCode()), newEtag);
        } catch (IOException | JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
        } finally {
            // Runs on every path, including the early returns on 304 and other statuses.
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Posts the pending events, stats and attributes to the first upload URL of the metadata that takes them.
     *
     * @return the answered request (its headers stay readable), or null when no URL took the upload.
     */
    HttpURLConnection upload(List<String> urls, SyncRecord record, ResultsV3 stats, Map<String, Object> attributes,
                             Map<String, Object> customAttributes, long statsVersion, List<JSONObject> events, SyncState snapshot) {
        // The body is built once, and the same bytes are sent to every URL tried.
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            json.put("appKey", appKey);
            json.put("identity", record.getIdentity());
            json.put("metadataVersion", record.getContent().getVersion());
            json.put("etag", record.getEtag());
            json.put("userId", record.getUserId());
            json.put("stats", stats.toJson());
            json.put("statsVersion", statsVersion);
            json.put("attributes", JsonUtil.toJsonObject(attributes));
            json.put("customAttributes", JsonUtil.toJsonObject(customAttributes));
            json.put("events", new JSONArray(events));
            // Without a snapshot the enrolled list is sent as an empty array rather than left out.
            json.put("enrolled", new JSONArray(snapshot != null ? snapshot.getEnrolledIds() : Collections.<Long>emptySet()));
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            ApptimizeLogger.warningThrowable(TAG, "", e);
            // Returns null before any request is made.
            return null;
        }
        for (String spec : urls) {
            HttpURLConnection http = null;
            try {
                // Relative specs resolve against baseUrl, so a spec starting with / replaces the
                // base's path; absolute specs are used as given. Without a base URL a relative
                // spec throws MalformedURLException, an IOException, and the loop moves on to the
                // next URL.
                URL url = baseUrl != null ? new URL(new URL(baseUrl), spec) : new URL(spec);
                http = (HttpURLConnection) url.openConnection();
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                // The length is known in advance, so the body is streamed with a Content-Length
                // header instead of being buffered again.
                http.setFixedLengthStreamingMode(body.length);
                OutputStream out = http.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                int status = http.getResponseCode();
                // Any 2xx counts as accepted; the body is drained and the connection is returned
                // without disconnect so the caller can still read its headers.
                if (status >= 200 && status < 300) {
                    readAll(http.getInputStream());
                    return http;
                }
                ApptimizeLogger.warning(TAG, String.valueOf(status));
            } catch (IOException e) {
                ApptimizeLogger.warningThrowable(TAG, "", e);
            }
            // Each failed attempt is disconnected before the next URL is tried.
            if (http != null) {
                http.disconnect();
            }
        }
        // No URL took the data, which includes an empty list, so the next sync schedules another
        // upload.
        dirty = true;
        return null;
    }

    /**
     * Reads until end of stream in 8 KiB chunks and always closes the stream, also when a read
     * throws.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
