package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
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

    private static final Set<String> SUPPORTED_SCHEMES = Collections.unmodifiableSet(new EmptySet());

    public static boolean isSupportedScheme(String s) {
        return SUPPORTED_SCHEMES.contains(s);
    }

    final BitmapLoader loader;
    Map<URI, Drawable> drawablesByUri = new HashMap();
    Map<Drawable, URI> urisByDrawable = new WeakHashMap();
    private Set<URI> pendingUris = new HashSet();

    private Map<URI, Integer> generationByUri = new HashMap();
    Map<Integer, List<Runnable>> callbacksByGeneration = new ConcurrentHashMap();

    CacheListener listener;
    final Environment environment;
    private final Context appContext;
    private final UiDispatcher dispatcher;

    final DiskCache diskCache;
    private int generation;
    private DrawableUriMapper fetcher;
    Timer timer;
    Cleaner cleaner;

    private Map<String, TypeConverter<?, ?>> handlersByKey;

    public BitmapCache(Context appContext, UiDispatcher uiDispatcher, ExecutorService workExecutor, RequestClient httpClient, Environment environment) {
        diskCache = new DiskCache(this, null);
        generation = 0;
        this.appContext = appContext.getApplicationContext();
        dispatcher = uiDispatcher;
        this.environment = environment;
        try {
            timer = new HandlerBuilder(this).registerMethod(STRINGS[13], BitmapCache.class.getDeclaredMethod("", String.class)).build(environment.getThreadGuard());
            cleaner = new TaskBuilder(this).registerMethod(STRINGS[12], BitmapCache.class.getDeclaredMethod("", String.class)).build(environment.getThreadGuard());
        } catch (NoSuchMethodException e) {
            SdkLogger.errorTaggedThrowable(TAG, STRINGS[11], e);
        }
        loader = new BitmapLoader(new LoaderCallback(this, null), appContext, workExecutor, httpClient, diskCache);

        fetcher = new DrawableUriMapper(this, null);

        handlersByKey = new HashMap();
        for (String key : SUPPORTED_SCHEMES) {
            handlersByKey.put(key, Loader.forMapper(fetcher));
        }
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public void setListener(CacheListener l) {
        listener = l;
    }


    private static <S, T> void convert(TypeConverter<S, T> factory, Object serialized) throws JSONException, ApplyException {
        if (!factory.getSourceType().isInstance(serialized)) {
            throw new JSONException(STRINGS[18] + serialized);
        }
        factory.decode(factory.getSourceType().cast(serialized));
    }


    private synchronized List<URI> resolveUris(List<UpdateBundle> updates) {
        List<Change> actions = UpdateBundle.collectActions(updates);

        fetcher.reset();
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
            SdkLogger.warningTaggedThrowable(TAG, STRINGS[7], e);
        } catch (ApplyException e) {
            SdkLogger.warningTaggedThrowable(TAG, STRINGS[6], e);
        }
        return fetcher.getUris();
    }


    public void fetchAll(List<UpdateBundle> updates, Runnable callback) {
        List<URI> allUris = resolveUris(updates);

        if (allUris.isEmpty()) {
            callback.run();
            return;
        }

        startFetch(allUris, callback);
    }

    private synchronized void startFetch(List<URI> allUris, Runnable callback) {
        generation++;

        pendingUris.clear();
        callbacksByGeneration.clear();
        for (URI uri : allUris) {
            if (drawablesByUri.containsKey(uri)) {
                continue;
            }
            SdkLogger.debugTagged(TAG, STRINGS[1] + uri);
            pendingUris.add(uri);
            String scheme = uri.getScheme();
            if (scheme.equals(STRINGS[2])) {
                if (listener != null) {
                    generationByUri.put(uri, generation);
                    listener.requestBitmap(uri);
                }
            } else if (scheme.equals(STRINGS[5]) || scheme.equals(STRINGS[0])) {
                loader.loadAsync(uri, generation);
            } else if (scheme.equals(STRINGS[3])) {
                pendingUris.remove(uri);
            } else {
                SdkLogger.warningTagged(TAG, STRINGS[4] + uri);
            }
        }
        callbacksByGeneration.put(generation, new ArrayList());
        callbacksByGeneration.get(generation).add(callback);
        finishGeneration(generation);
    }

    private synchronized void finishGeneration(int thisGeneration) {
        if (thisGeneration != generation) {
            return;
        }

        if (pendingUris.isEmpty()) {
            dispatcher.enqueue(new Callback(this, thisGeneration));
            DiskCache.flush(diskCache);
        }
    }

    private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
        diskCache.touch(uri);

        drawablesByUri.put(uri, drawable);
        urisByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int callbackGeneration) {
        SdkLogger.infoTagged(TAG, STRINGS[10] + uri);
        storeBitmap(uri, bitmap);
        finishGeneration(callbackGeneration);
    }

    private byte[] decodeDataUri(String dataUri) throws IOException, JSONException {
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
            diskCache.put(uri, blob);
            if (generationByUri.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, generationByUri.get(uri));
            } else {
                SdkLogger.infoTagged(TAG, STRINGS[21] + uri);
            }
        } catch (JSONException e) {
            SdkLogger.infoTaggedThrowable(TAG, STRINGS[20], e);
        } catch (IOException e) {
            SdkLogger.infoTaggedThrowable(TAG, STRINGS[19], e);
        } catch (URISyntaxException e) {
            SdkLogger.infoTaggedThrowable(TAG, STRINGS[22], e);
        }
    }

    @Override
    public void prepare(UpdateJob job, Runnable whenDone) {
        fetchAll(job.getUpdates(), whenDone);
    }

    public DrawableUriBridge createListener() {
        return new BitmapSource(this, null);
    }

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
    public void prepareNow(UpdateJob job, Runnable whenDone) {
        for (URI resource : resolveUris(job.getUpdates())) {
            Bitmap bitmap = loader.loadSync(resource);
            if (bitmap == null) {
                SdkLogger.warningTagged(TAG, String.format(STRINGS[9], resource));
                break;
            }
            storeBitmap(resource, bitmap);
        }
        whenDone.run();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public long getPriority() {
        return 0;
    }

    @Override
    public void onStart() {
    }

    private void queueUri(String s) {
        URI uri = null;
        try {
            uri = new URI(s);
        } catch (URISyntaxException e) {
            SdkLogger.warningTaggedThrowable(TAG, STRINGS[8], e);
        }
        if (uri != null) {
            diskCache.touch(uri);
        }
    }

    private void fetchUri(String s) {
        environment.getThreadGuard().checkThread();
        URI uri = null;
        try {
            uri = new URI(s);
        } catch (URISyntaxException e) {
            SdkLogger.warningTaggedThrowable(TAG, STRINGS[17], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList();
            uris.add(uri);
            startFetch(uris, new Callback3(this));
        }
    }

    static public int instanceCount = 0;
}
