/*
 * Stores byte arrays as files in a cache subdirectory named BitmapCache.TAG, one file per URI,
 * each named by a name-based UUID of the URI. get, put and touch record in memory the file names
 * used in this run. flush deletes every other file, so it should be called only after the run has
 * touched every file it still needs. All methods synchronize on the instance.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Image bytes kept as files in the app's cache directory, one file per URI. Files that this process has not
 * touched (stored, read or marked in use) are removed on flush.
 */
final class DiskCache {
    private final BitmapCache cache;
    private final Set<String> touched = new HashSet<>();

    DiskCache(BitmapCache cache) {
        this.cache = cache;
    }

    private File directory() {
        File directory = new File(cache.appContext.getCacheDir(), BitmapCache.TAG);
        // mkdirs runs on every call, so the directory is recreated if it was removed while the app
        // runs.
        directory.mkdirs();
        return directory;
    }

    private static String fileName(URI uri) {
        // The same URI always maps to the same file name, which lets a later run find a file
        // stored by an earlier one.
        return UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    synchronized byte[] get(URI uri) {
        File file = new File(directory(), fileName(uri));
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = readAll(in);
            // A successful read marks the file, so the next flush keeps it.
            touch(uri);
            return data;
        } catch (IOException e) {
            ApptimizeLogger.warningTaggedThrowable(BitmapCache.TAG, uri.toString(), e);
            return null;
        }
    }

    synchronized void put(URI uri, byte[] data) {
        File directory = directory();
        File temp = new File(directory, fileName(uri) + ".tmp");
        // Writing to a .tmp file and then renaming it means no reader sees a partly written file
        // under the real name.
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        } catch (IOException e) {
            ApptimizeLogger.warningTaggedThrowable(BitmapCache.TAG, uri.toString(), e);
            temp.delete();
            return;
        }
        File file = new File(directory, fileName(uri));
        // If the rename fails, the temp file is removed and the name is not marked as touched.
        if (!temp.renameTo(file)) {
            temp.delete();
            return;
        }
        touched.add(file.getName());
    }

    synchronized void touch(URI uri) {
        File file = new File(directory(), fileName(uri));
        // The name is marked even when no file exists; the timestamp is updated only when the file
        // does exist.
        touched.add(file.getName());
        if (file.isFile()) {
            file.setLastModified(System.currentTimeMillis());
        }
    }

    synchronized void flush() {
        File[] files = directory().listFiles();
        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // .tmp files are never in the set, so any that are left over are removed here as well.
            if (!touched.contains(file.getName())) {
                file.delete();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads until the end of the stream in 8 KB chunks; closing the stream is left to the
        // caller.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
