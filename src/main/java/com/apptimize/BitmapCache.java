/*
 * Resolves image URIs from experiment changes and fetches each one not already held in memory,
 * keeping maps from URI to drawable and back. fetchAll flattens the update bundles, runs each
 * change whose key has a registered converter so the shared mapper gathers URIs, then startFetch
 * routes each URI by scheme to the listener or the network loader, or drops it. Each fetch bumps a
 * generation counter, and loads and failures report back with their generation. finishGeneration
 * posts the completion callback and flushes the disk cache only once the current generation has no
 * pending URIs.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapCache implements BitmapSink, BitmapListener {
    /**
     * Filled once by the static block; members read it by fixed index as message text, JSON keys
     * and scheme names.
     */
    private static final String[] STRINGS = new String[25];

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decodeString(encoded[index]);
        }
    }

    // Stored strings are XOR-encoded with a rotating five-value key.
    private static String decodeString(String encoded) {
        // The key cycles with index mod 5, so index 6 uses the index-1 key 43; the result is
        // interned so equal strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static final String TAG = BitmapCache.class.getSimpleName();

    /**
     * Seeds handlersByKey in the constructor, so only keys in this set ever get a converter.
     */
    private static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(new EmptySet());

    public static boolean isSupportedScheme(String s) {
        return SUPPORTED_SCHEMES.contains(s);
    }

    final BitmapLoader loader;
    /**
     * The in-memory hit test: a URI present here is skipped by startFetch and counts as cached in
     * isCached.
     */
    Map<URI, Drawable> drawablesByUri = new HashMap();
    /**
     * Weak-keyed, so this reverse lookup alone does not keep a drawable reachable.
     */
    Map<Drawable, URI> urisByDrawable = new WeakHashMap();
    /**
     * URIs of the current generation still awaited; completion fires only once this set is empty.
     */
    private Set<URI> pendingUris = new HashSet();

    /**
     * Records which generation asked the listener for a URI, so onBitmapJson can report the result
     * under that generation.
     */
    private Map<URI, Integer> generationByUri = new HashMap();
    /**
     * startFetch clears this before adding its own entry, so only the newest generation's callback
     * is held.
     */
    Map<Integer, List<Runnable>> callbacksByGeneration = new ConcurrentHashMap();

    CacheListener listener;
    final Config environment;
    final Context appContext;
    private final UiDispatcher dispatcher;

    final DiskCache diskCache;
    /**
     * Incremented by each startFetch; completions carrying an older value are ignored by
     * finishGeneration.
     */
    private int generation;
    private DrawableUriMapper fetcher;
    Timer timer;
    PendingTask cleaner;

    private Map<String, TypeConverter<?, ?>> handlersByKey;

    public BitmapCache(Context appContext, UiDispatcher uiDispatcher, ExecutorService workExecutor, RequestClient httpClient, Config environment) {
        diskCache = new DiskCache(this);
        generation = 0;
        // Holds the application context rather than the passed one, so the cache does not keep a
        // shorter-lived context alive.
        this.appContext = appContext.getApplicationContext();
        dispatcher = uiDispatcher;
        this.environment = environment;
        // If either lookup or build throws, the error is logged and the fields stay null; a
        // failure at the first line leaves cleaner unset too.
        try {
            timer = new HandlerBuilder(this).registerMethod(STRINGS[13], findHook(1)).build(environment.getThreadGuard());
            cleaner = new TaskBuilder(this).registerMethod(STRINGS[12], findHook(0)).build(environment.getThreadGuard());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorTaggedThrowable(TAG, STRINGS[11], e);
        }
        loader = new BitmapLoader(new LoaderCallback(this), appContext, workExecutor, httpClient, diskCache);

        fetcher = new DrawableUriMapper(this);

        handlersByKey = new HashMap();
        // Every supported key shares the one fetcher, which is where resolveUris later reads the
        // gathered URIs.
        for (String key : SUPPORTED_SCHEMES) {
            handlersByKey.put(key, Loader.forMapper(fetcher));
        }
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }


    /**
     * A value that is not of the converter's source type is rejected with JSONException before
     * decoding.
     */
    private static <S, T> void convert(TypeConverter<S, T> factory, Object serialized) throws JSONException, ApplyException {
        if (!factory.getSourceType().isInstance(serialized)) {
            throw new JSONException(STRINGS[18] + serialized);
        }
        factory.decode(factory.getSourceType().cast(serialized));
    }


    /**
     * Clears the fetcher first, so the result holds only URIs from these bundles. The first
     * conversion error is logged and ends the loop, and the URIs gathered up to that point are
     * still returned.
     */
    private synchronized List<URI> resolveUris(List<UpdateBundle> updates) {
        List<Change> actions = UpdateBundle.collectActions(updates);

        fetcher.clearUris();
        try {
            for (Change action : actions) {
                if (action instanceof UnitEffect) {
                    UnitEffect kv = (UnitEffect) action;
                    if (handlersByKey.containsKey(kv.getKey())) {
                        convert(handlersByKey.get(kv.getKey()), kv.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            ApptimizeLogger.warningTaggedThrowable(TAG, STRINGS[7], e);
        } catch (ApplyException e) {
            ApptimizeLogger.warningTaggedThrowable(TAG, STRINGS[6], e);
        }
        return fetcher.getUris();
    }


    public void fetchAll(List<UpdateBundle> updates, Runnable callback) {
        List<URI> allUris = resolveUris(updates);

        // With nothing to fetch, the callback runs synchronously on the caller's thread.
        if (allUris.isEmpty()) {
            callback.run();
            return;
        }

        startFetch(allUris, callback);
    }

    private synchronized void startFetch(List<URI> allUris, Runnable callback) {
        // Bumping the generation makes any result from an earlier fetch unable to complete this
        // one.
        generation++;

        // The earlier fetch's pending URIs and stored callbacks are discarded before this fetch
        // registers its own.
        pendingUris.clear();
        callbacksByGeneration.clear();
        for (URI uri : allUris) {
            if (drawablesByUri.containsKey(uri)) {
                continue;
            }
            ApptimizeLogger.debugTagged(TAG, STRINGS[1] + uri);
            // Each URI is added first and then removed in every branch that will not deliver a
            // result, so only URIs requested from the listener or loaded from the network stay
            // pending.
            pendingUris.add(uri);
            String scheme = uri.getScheme();
            if (scheme == null) {
                ApptimizeLogger.warningTagged(TAG, STRINGS[4] + uri);
                pendingUris.remove(uri);
            } else if (scheme.equals(STRINGS[2])) {
                if (listener != null) {
                    generationByUri.put(uri, generation);
                    listener.requestBitmap(uri);
                } else {
                    pendingUris.remove(uri);
                }
            } else if (URLUtil.isNetworkUrl(uri.toString())) {
                // The load carries this generation, so a late result cannot complete a newer
                // fetch.
                loader.loadAsync(uri, generation);
            } else if (scheme.equals(STRINGS[3])) {
                pendingUris.remove(uri);
            } else {
                ApptimizeLogger.warningTagged(TAG, STRINGS[4] + uri);
                pendingUris.remove(uri);
            }
        }
        // The callback is stored before finishGeneration runs, so a fetch whose URIs were all
        // cached or dropped completes at once.
        callbacksByGeneration.put(generation, new ArrayList());
        callbacksByGeneration.get(generation).add(callback);
        finishGeneration(generation);
    }

    private synchronized void finishGeneration(int thisGeneration) {
        // Stale calls return without effect; for example, a load from generation 2 that arrives
        // after generation 3 began.
        if (thisGeneration != generation) {
            return;
        }

        if (pendingUris.isEmpty()) {
            // Completion is posted to the dispatcher rather than run inline, and the disk cache is
            // flushed afterward.
            dispatcher.enqueue(new Callback(this, thisGeneration));
            diskCache.flush();
        }
    }

    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        // The drawable is mapped in both directions, and removing the URI from pending is what
        // lets finishGeneration see progress.
        diskCache.touch(uri);

        drawablesByUri.put(uri, drawable);
        urisByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    /**
     * Stale generations still have their bitmap stored; only the completion step is skipped.
     */
    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int callbackGeneration) {
        ApptimizeLogger.infoTagged(TAG, STRINGS[10] + uri);
        storeBitmap(uri, bitmap);
        finishGeneration(callbackGeneration);
    }

    final synchronized void onBitmapFailed(URI uri, int callbackGeneration) {
        // A failed URI counts as done, so the generation can still complete without that image.
        pendingUris.remove(uri);
        finishGeneration(callbackGeneration);
    }

    private byte[] decodeDataUri(String dataUri) throws IOException, JSONException {
        // Input without the expected prefix is rejected with IOException; the text after a
        // fixed-length prefix is base64-decoded.
        if (!dataUri.startsWith(STRINGS[15])) {
            throw new IOException(STRINGS[16] + dataUri);
        }
        return Base64Codec.decode(dataUri.substring(STRINGS[14].length()));
    }

    public void onBitmapJson(JSONObject object) {
        try {
            byte[] blob = decodeDataUri(object.getString(STRINGS[23]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            URI uri = new URI(object.getString(STRINGS[24]));
            // The raw bytes are written to disk even when no fetch recorded this URI; only the
            // in-memory store and completion depend on generationByUri.
            diskCache.put(uri, blob);
            if (generationByUri.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, generationByUri.get(uri));
            } else {
                ApptimizeLogger.infoTagged(TAG, STRINGS[21] + uri);
            }
        } catch (JSONException e) {
            ApptimizeLogger.infoTaggedThrowable(TAG, STRINGS[20], e);
        } catch (IOException e) {
            ApptimizeLogger.infoTaggedThrowable(TAG, STRINGS[19], e);
        } catch (URISyntaxException e) {
            ApptimizeLogger.infoTaggedThrowable(TAG, STRINGS[22], e);
        }
    }

    @Override
    public void prepare(Experiment experiment, Runnable whenDone) {
        fetchAll(experiment.getUpdates(), whenDone);
    }

    public DrawableUriBridge createListener() {
        return new BitmapSource(this);
    }

    /**
     * Returns true only if every resolved URI already has an in-memory drawable, so an empty
     * resolution returns true.
     */
    public synchronized boolean isCached(List<UpdateBundle> updates) {
        List<URI> allUris = resolveUris(updates);

        for (URI uri : allUris) {
            if (!drawablesByUri.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void prepareNow(Experiment experiment, Runnable whenDone) {
        // Loads synchronously, in order; the first null bitmap is logged and ends the loop, and
        // whenDone runs either way.
        for (URI resource : resolveUris(experiment.getUpdates())) {
            Bitmap bitmap = loader.loadSync(resource);
            if (bitmap == null) {
                ApptimizeLogger.warningTagged(TAG, String.format(STRINGS[9], resource));
                break;
            }
            storeBitmap(resource, bitmap);
        }
        whenDone.run();
    }

    @Override
    public void save() {
    }

    @Override
    public void flush() {
    }

    /**
     * Always returns zero; save, flush and refresh do nothing in this class.
     */
    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public void refresh() {
    }

    /**
     * Unparseable text is logged and ignored; a valid URI is only touched in the disk cache and is
     * not fetched.
     */
    private void queueUri(String s) {
        URI uri = null;
        try {
            uri = new URI(s);
        } catch (URISyntaxException e) {
            ApptimizeLogger.warningTaggedThrowable(TAG, STRINGS[8], e);
        }
        if (uri != null) {
            diskCache.touch(uri);
        }
    }

    private void fetchUri(String s) {
        // After the thread check, the single URI goes through startFetch, which replaces the
        // pending set and callbacks of any fetch in progress.
        environment.getThreadGuard().checkThread();
        URI uri = null;
        try {
            uri = new URI(s);
        } catch (URISyntaxException e) {
            ApptimizeLogger.warningTaggedThrowable(TAG, STRINGS[17], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList();
            uris.add(uri);
            startFetch(uris, new Callback3(this));
        }
    }

    static public int instanceCount = 0;

    // The hook targets queueUri(String) (index 1) and fetchUri(String) (index 0), found by their parameter types.
    private static Method findHook(int index) throws NoSuchMethodException {
        // Only non-static void methods taking exactly one String qualify; sorting by name makes
        // the index independent of reflection order, which Java leaves unspecified.
        List<Method> hooks = new ArrayList<>();
        for (Method method : BitmapCache.class.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getReturnType() == void.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[]{String.class})) {
                hooks.add(method);
            }
        }
        Collections.sort(hooks, new Comparator<Method>() {
            @Override
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        // Fewer matches than the index raise NoSuchMethodException, which the constructor logs.
        if (index >= hooks.size()) {
            throw new NoSuchMethodException();
        }
        return hooks.get(index);
    }
}
