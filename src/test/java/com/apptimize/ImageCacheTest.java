/*
 * Drives BitmapCache.fetchAll over update bundles of image changes served by a local
 * MetadataServer, and uses the server's request counts to tell network loads from cache hits. Each
 * fetchAll call is one generation, and fetch() waits on its completion callback. Several cache
 * instances over the same Application act as later processes sharing one disk cache.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.apptimize.stubs.MetadataServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image cache: generations that finish whatever their URIs, the disk cache across cache instances (no start). */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    /**
     * Builds one bundle holding an image change per URI and no events.
     */
    private static List<UpdateBundle> images(String... uris) {
        List<Change> changes = new ArrayList<Change>();
        for (String uri : uris) {
            changes.add(new UnitEffect("image", uri, null));
        }
        return Collections.singletonList(new UpdateBundle(changes, Collections.<EventRecord>emptyList()));
    }

    /**
     * Each call builds an independent cache instance; instances share only the application
     * context, its storage and the background executor.
     */
    private static BitmapCache newCache() {
        Config config = new Config();
        config.setEventSource(new EventSource());
        return new BitmapCache(RuntimeEnvironment.getApplication(), new UiDispatcher(),
                SchedulerHolder.backgroundExecutor, new RequestClient(), config);
    }

    private static void fetch(BitmapCache cache, List<UpdateBundle> bundles) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        cache.fetchAll(bundles, done::countDown);
        // Fails if the generation's callback does not run within 5 s.
        assertTrue("generation finished", done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void generationsFinishAndDiskCacheServesLaterInstances() throws Exception {
        try (MetadataServer server = MetadataServer.start()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 2 by 2 PNG, served under two paths so that requests for the two images are counted
            // separately.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.put("/a.png", png.toByteArray(), "image/png");
            server.put("/b.png", png.toByteArray(), "image/png");
            String a = server.url("/a.png");
            String b = server.url("/b.png");

            // no scheme, an unknown scheme and a failed load do not hold the generation back
            BitmapCache first = newCache();
            fetch(first, images("relative.png", "ftp://127.0.0.1/x.png", server.url("/missing.png"), a, b));
            // Only the two served images count as cached; the missing one failed to load and is
            // not cached.
            assertTrue(first.isCached(images(a, b)));
            assertFalse(first.isCached(images(server.url("/missing.png"))));
            fetch(first, images(a));
            // A second fetch of a within the same instance sends no new request.
            assertEquals(1, server.getRequestCount("/a.png"));

            // a new instance (a later process) reads a from disk; b, unused in that generation, is dropped from disk
            BitmapCache second = newCache();
            fetch(second, images(a));
            assertTrue(second.isCached(images(a)));
            // Still one request, because the new instance loaded a from disk.
            assertEquals(1, server.getRequestCount("/a.png"));
            fetch(newCache(), images(b));
            // A second request for b shows it had to be downloaded again.
            assertEquals(2, server.getRequestCount("/b.png"));
        }
    }
}
