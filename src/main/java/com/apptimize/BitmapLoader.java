/*
 * Loads image bitmaps and reports each result to a LoaderCallback together with the caller's
 * generation number. loadAsync queues a FetchEntry and schedules a DeferredRunTask built on this
 * loader. Each load() call takes at most one entry off the queue. A network URI that is not in the
 * disk cache goes to a UrlFetchTask, whose result arrives through onFetched, while everything else
 * is decoded from the cache or read by loadSync. Bytes are put in the cache only after they decode
 * into a bitmap.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

/**
 * Loads the bitmaps of image URIs: from the disk cache, else over http(s) with the RequestClient (the bytes are
 * then kept in the disk cache), else through the ContentResolver (local resources, files, content URIs).
 */
final class BitmapLoader {
    private final LoaderCallback callback;
    private final Context context;
    private final ExecutorService workExecutor;
    final RequestClient connection;
    private final DiskCache diskCache;
    private final Queue<FetchEntry> queue = new ConcurrentLinkedQueue<>();

    BitmapLoader(LoaderCallback callback, Context context, ExecutorService workExecutor, RequestClient connection, DiskCache diskCache) {
        this.callback = callback;
        // The loader keeps the application context, not the context it was given.
        this.context = context.getApplicationContext();
        this.workExecutor = workExecutor;
        this.connection = connection;
        this.diskCache = diskCache;
    }

    /**
     * Loads the URI on the work executor and reports it to the callback with the generation.
     */
    void loadAsync(URI uri, int generation) {
        // The entry is queued before the task is scheduled, one task per entry. The
        // ConcurrentLinkedQueue lets callers and workers share the queue without a lock.
        queue.add(new FetchEntry(this, uri, generation));
        workExecutor.execute(new DeferredRunTask(this));
    }

    /**
     * Loads the next queued URI: a network image not on disk is downloaded by a UrlFetchTask.
     */
    void load() {
        FetchEntry entry = queue.poll();
        // An empty queue makes this call do nothing.
        if (entry == null) {
            return;
        }
        byte[] data = diskCache.get(entry.url);
        if (data == null && URLUtil.isNetworkUrl(entry.url.toString())) {
            // run() is called directly on the current thread, and the result comes back through
            // onFetched instead of the report below.
            new UrlFetchTask(entry).run();
            return;
        }
        // A cache hit decodes the stored bytes. A miss for a non-network URI goes to loadSync,
        // which checks the cache again and then reads through the ContentResolver.
        report(entry, data == null ? loadSync(entry.url) : decode(data));
    }

    /**
     * A UrlFetchTask's download of the entry finished; the body is null when it failed.
     */
    void onFetched(FetchEntry entry, byte[] body) {
        Bitmap bitmap = body == null ? null : decode(body);
        // Only a body that decodes is cached, so a failed download or a body that isn't an image
        // is not stored and will be fetched again on the next request.
        if (bitmap != null) {
            diskCache.put(entry.url, body);
        }
        report(entry, bitmap);
    }

    private void report(FetchEntry entry, Bitmap bitmap) {
        if (bitmap != null) {
            callback.onLoaded(entry.url, bitmap, entry.generation);
        } else {
            callback.onFailed(entry.url, entry.generation);
        }
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, and report turns that null into
     * onFailed.
     */
    private static Bitmap decode(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * @return the bitmap of the URI, or null when it cannot be loaded
     */
    Bitmap loadSync(URI uri) {
        try {
            byte[] data = diskCache.get(uri);
            if (data != null) {
                return decode(data);
            }
            if (URLUtil.isNetworkUrl(uri.toString())) {
                // A blocking fetch on the calling thread. An IOException or runtime error from it
                // goes to the catch below and gives a null result.
                data = connection.fetch(uri);
                Bitmap bitmap = decode(data);
                if (bitmap != null) {
                    diskCache.put(uri, data);
                }
                return bitmap;
            }
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri.toString()));
            // openInputStream can return null. Turning that into FileNotFoundException sends it
            // through the same logging and null result as other failures.
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            try {
                return decode(DiskCache.readAll(in));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            ApptimizeLogger.warningTaggedThrowable(BitmapCache.TAG, uri.toString(), e);
            return null;
        }
    }
}
