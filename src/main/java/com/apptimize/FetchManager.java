/*
 * Reads line-based lists over HTTP for the URLs collected from an experiment and hands them to the
 * session. prepare runs one executor task per URL and reports through a shared
 * FetchCountingCallback; prepareNow reads on the calling thread, skips URLs the session already
 * holds and stores each set with putAttribute. Both run whenDone, prepare at once when there are
 * no URLs. read returns null for any non-200 status or I/O error, and that null is what fetch
 * passes on as a failure.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches the segment lists that the targeting conditions of new metadata name (one entry a line)
 * and stores each set in the session by its URL before the metadata is processed.
 */
final class FetchManager implements BitmapSink {
    final ApptimizeSession2 owner;

    FetchManager(ApptimizeSession2 owner, Object unused) {
        this.owner = owner;
    }

    @Override
    public void prepare(Experiment experiment, final Runnable whenDone) {
        // With no URLs, whenDone runs right away on the calling thread and no task is queued.
        final Set<String> urls = urlsFor(experiment);
        if (urls.isEmpty()) {
            whenDone.run();
            return;
        }
        // The counter starts at the number of URLs and is shared by every task, together with
        // whenDone and the CONTINUE policy.
        final FetchCountingCallback callback = new FetchCountingCallback(this, new AtomicInteger(urls.size()), whenDone,
                FailurePolicy.CONTINUE);
        for (final String url : urls) {
            // Each URL is submitted as its own task on the session's executor.
            owner.executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetch(url, callback);
                }
            });
        }
    }

    @Override
    public void prepareNow(Experiment experiment, Runnable whenDone) {
        // Runs on the calling thread; URLs already present among the attributes are not read
        // again.
        final Set<String> known = owner.getAttributes().keySet();
        for (String url : urlsFor(experiment)) {
            if (!known.contains(url)) {
                Set<String> entries = read(url);
                // A failed read stores nothing, and whenDone still runs once the loop ends.
                if (entries != null) {
                    owner.putAttribute(url, entries);
                }
            }
        }
        whenDone.run();
    }

    private Set<String> urlsFor(Experiment experiment) {
        ContextProvider provider = owner.contextProvider;
        // Without a context provider there is nothing to evaluate, so no URLs are fetched.
        if (provider == null) {
            return new HashSet<>();
        }
        return ApptimizeSession2.collectAttributes(experiment, provider.getContext().withMetadata(experiment));
    }

    private static void fetch(String url, FetchListener listener) {
        Set<String> entries = read(url);
        if (entries != null) {
            listener.onFetched(url, entries);
        } else {
            listener.onFailure(url);
        }
    }

    private static Set<String> read(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as a failure and gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Set<String> entries = new HashSet<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are trimmed and blank ones skipped; since the result is a set,
                    // repeated lines count once.
                    if (!line.trim().isEmpty()) {
                        entries.add(line.trim());
                    }
                }
            } finally {
                reader.close();
            }
            return entries;
        } catch (IOException e) {
            ApptimizeLogger.warningThrowable(ApptimizeSession2.TAG, "", e);
            return null;
        } finally {
            // The connection is closed on every path, including early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
