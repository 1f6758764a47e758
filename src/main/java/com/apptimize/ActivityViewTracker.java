/*
 * Keeps view entries and event-record lists for activities, view handles and objects, building
 * each on its first request and caching it, and hands the event lists to the Connection. The
 * constructor links a property resolver and a node factory to each other, adds the property
 * registrars, and registers listeners with the sync client, the optional session, the bitmap
 * cache, the connection and the node factory callbacks. Remote config flows through
 * applyRemoteConfig: bundles are parsed, their images fetched, and FetchCallback adds them to the
 * selector as a new generation before a view update is queued. The lookup and build methods assert
 * through the dispatcher that an activity is resumed.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks activities, views and objects and keeps their view entries and event mappings.
 */
public class ActivityViewTracker {
    static final String TAG = ActivityViewTracker.class.getSimpleName();
    private PageController pageController;
    final UiDispatcher dispatcher;
    private PropertyResolver resolver;
    final NodeFactory nodeFactory;
    private final ValueSink sink;

    // caches of view entries and event mappings by activity, view and object,
    // so that we don't repeatedly rebuild these
    private final KeyedCache<Activity> activityCache = new KeyedCache<Activity>(true);
    final KeyedCache<Object> objectCache = new KeyedCache<Object>(true);
    KeyedCache<ViewHandle> viewCache = new KeyedCache<ViewHandle>(false);

    // a map of object -> whether the activity it belongs to is allowed to be tracked
    final Map<Object, Boolean> observedObjects = new WeakHashMap<Object, Boolean>();

    final CacheListener cacheListener;

    /**
     * The change tree that every ViewEntry is built and updated against; FetchCallback compares
     * and advances its generation.
     */
    ExperimentSelector selector = ExperimentSelector.newInstance();
    final Connection connection;

    BitmapCache bitmapCache;

    /**
     * true if tracker should run only on activities that are explicitly enabled
     */
    final boolean requireActivityFilter;

    /**
     * Adds each kind of property handler to the resolver. The resource and image handlers read the
     * cache's Resources, and the two image handlers also get the cache itself. Called from the
     * constructor after the resolver is linked to the node factory.
     */
    @SuppressWarnings("SameParameterValue")
    private static void initSubsystems(PropertyResolver resolver, BitmapCache cache) {
        Resources resources = cache.getResources();
        ResourcePropertyRegistrar.register(resolver, resources);
        ImagePropertyRegistrar.register(resolver, resources, cache);
        TextPropertyRegistrar.register(resolver);
        ColorPropertyRegistrar.register(resolver);
        VisibilityPropertyRegistrar.register(resolver);
        LayoutPropertyRegistrar.register(resolver);
        BackgroundPropertyRegistrar.register(resolver);
        FontPropertyRegistrar.register(resolver);
        PaddingPropertyRegistrar.register(resolver);
        AlphaPropertyRegistrar.register(resolver);
        EnabledPropertyRegistrar.register(resolver);
        CachedImagePropertyRegistrar.register(resolver, cache);
    }

    /**
     * Create new activity view tracker.
     *
     * @param classLoader    class loader of the host application
     * @param syncClient         synchronizer to register listeners with
     * @param options       Apptimize SDK configuration
     * @param connection       receiver of the tracked event mappings
     * @param requireActivityFilter if true track only those activities that are explicitly enabled
     */
    @SuppressWarnings("SameParameterValue")
    public ActivityViewTracker(
            ClassLoader classLoader,
            SyncClient syncClient,
            ApptimizeSession subscriberSession,
            Config options,
            Connection connection,
            UiDispatcher dispatcher,
            BitmapCache bitmapCache,
            boolean requireActivityFilter
    ) {
        this.dispatcher = dispatcher;
        this.bitmapCache = bitmapCache;
        this.connection = connection;

        // The page controller passes its events back to this tracker through a DispatchListener.
        pageController = new PageController(dispatcher, options);
        pageController.addListener(new DispatchListener(this));

        resolver = new PropertyResolver();
        sink = new ValueSink(this);
        // The factory is built with the resolver, and the resolver gets the factory back a few
        // steps below, so each holds the other.
        nodeFactory = new NodeFactory(classLoader, resolver, dispatcher, sink, options);
        this.requireActivityFilter = requireActivityFilter;

        resolver.setNodeFactory(nodeFactory);

        initSubsystems(resolver, bitmapCache);

        // Built before the sync and session listeners are added, and then set as the bitmap
        // cache's listener further down.
        cacheListener = new CacheListener(
                this,
                subscriberSession,
                options.getSettings(),
                dispatcher);
        syncClient.addListener(new SyncStateListener(this));
        syncClient.addListener(new SyncDataListener(this));
        // The session may be null; in that case no WYSIWYG handler is attached.
        if (null != subscriberSession)
        	subscriberSession.addListener(new WysiwygHandler(this));

        bitmapCache.setListener(cacheListener);

        // When the connection already holds an experiment snapshot, a non-immediate refresh is
        // queued right away, before the ConnectionListener for later changes is added.
        if (null != connection.getExperimentSnapshot()) {
            scheduleRefresh(false);
        }
        connection.addExperimentListener(new ConnectionListener(this));
        nodeFactory.getCallbackRegistry().add(new ViewCallbackAdapter(this));

        if (UiDispatcher.traced)
        {
            ApptimizeLogger.traceEnabled = !ApptimizeLogger.traceEnabled;
        }

    }

    /**
     * Posts a CallbackToken through runSafely; refreshViews passes true and the constructor passes
     * false.
     */
    void scheduleRefresh(boolean immediate) {
        dispatcher.runSafely(new CallbackToken(this, immediate));
    }


    /**
     * Collects the JSON descriptions of the given activity and of the tracked views.
     *
     * @param activity the activity to describe
     */
    public JSONArray collectViewJson(final Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.assertResumed();
        JSONArray data = new JSONArray();

        // A disallowed activity gets an empty array. Otherwise the activity's own entry comes
        // first, then the cached view entries. The checks above run first, so they apply to
        // disallowed activities too.
        if (!isActivityAllowed(activity))
        {
            return data;
        }

        // track the activity
        data.put(getOrCreateActivityView(activity).toJson());

        for (ViewEntry viewEntry : viewCache.values()) {
            data.put(viewEntry.toJson());
            if (UiDispatcher.traced)
                break;
        }

        return data;
    }

    /**
     * Returns the cached entry for the activity, or builds one with the current selector and node
     * factory and caches it. The view-handle and object variants below follow the same check, then
     * create, then store pattern.
     */
    final ViewEntry getOrCreateActivityView(final Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.assertResumed();

        ViewEntry viewEntry = activityCache.getValue(activity);
        if (viewEntry != null)
            return viewEntry;

        viewEntry = ViewEntry.create(activity, selector, nodeFactory);
        activityCache.putValue(activity, viewEntry);
        return viewEntry;
    }

    /**
     * The view handle is the key, so the activity and view are used only when the entry is first
     * built.
     */
    ViewEntry getOrCreateViewEntry(Activity activity, ViewHandle viewHandle, View view) {
        dispatcher.assertResumed();
        ViewEntry viewEntry = viewCache.getValue(viewHandle);
        if (viewEntry != null)
            return viewEntry;

        viewEntry = ViewEntry.create(viewHandle, activity, view, selector, nodeFactory);
        viewCache.putValue(viewHandle, viewEntry);
        return viewEntry;
    }

    /**
     * The position reaches ViewEntry.create only on the first call for an object. A later call for
     * the same object with another position returns the entry built with the first one.
     */
    final ViewEntry getOrCreateObjectView(Object object, View view, Integer position) {
        dispatcher.assertResumed();
        ViewEntry viewEntry = objectCache.getValue(object);
        if (viewEntry != null)
            return viewEntry;

        viewEntry = ViewEntry.create(object, view, position, selector, nodeFactory);
        objectCache.putValue(object, viewEntry);
        return viewEntry;
    }

    /**
     * On a cache miss this builds a ComponentList seeded with a reflection record for the
     * activity's class and a null second class. It is stored in the activity cache's list slot,
     * which is kept apart from the view entry.
     */
    final List<EventRecord> getActivityMappings(final Activity activity) {
        dispatcher.checkActivity(activity);
        dispatcher.assertResumed();
        List<EventRecord> records = activityCache.getList(activity);
        if (records != null)
            return records;

        EventRecord record = ReflectionRefFactory.getOrCreate(lookupStrings[5], activity.getClass(), null);
        ComponentList activityRecords = new ComponentList(this, record);
        activityCache.putList(activity, activityRecords);

        return activityRecords;
    }

    /**
     * Same as getActivityMappings, but the record uses the view target's class, with the
     * activity's class as its second argument.
     */
    List<EventRecord> getViewMappings(Activity activity, ViewHandle viewHandle) {
        dispatcher.assertResumed();
        List<EventRecord> records = viewCache.getList(viewHandle);
        if (records != null)
            return records;

        EventRecord record = ReflectionRefFactory.getOrCreate(lookupStrings[4], viewHandle.getTarget().getClass(), activity.getClass());
        ComponentList viewRecords = new ComponentList(this, record);
        viewCache.putList(viewHandle, viewRecords);

        return viewRecords;
    }

    /**
     * Uses the indexed factory so the position is part of the record. As with
     * getOrCreateObjectView, the first position seen for an object is the one that is kept.
     */
    private List<EventRecord> getObjectMappings(Object object, Integer position) {
        dispatcher.assertResumed();
        List<EventRecord> events = objectCache.getList(object);
        if (events != null)
            return events;

        EventRecord record = ReflectionRefFactory.getOrCreateIndexed(lookupStrings[3], object.getClass(), null, position);
        ComponentList objectEvents = new ComponentList(this, record);
        objectCache.putList(object, objectEvents);

        return objectEvents;
    }

    /**
     * Returns the targets of the cached view handles, in the cache's key order.
     */
    public List<Object> collectViewObjects() {
        List<Object> result = new ArrayList<Object>();
        for (ViewHandle viewHandle : viewCache.keys()) {
            result.add(viewHandle.getTarget());
            if (UiDispatcher.traced)
                break;
        }
        return result;
    }

    /**
     * Concatenates activity, view and object entries in that order into a new list, so changing
     * the result leaves the caches untouched.
     */
    final List<ViewEntry> collectAllViews() {
        List<ViewEntry> result = new ArrayList<ViewEntry>();

        result.addAll(activityCache.values());
        result.addAll(viewCache.values());
        result.addAll(objectCache.values());

        return result;
    }

    /**
     * Must be called on the dispatcher thread; queues an immediate refresh.
     */
    final void refreshViews() {
        dispatcher.assertOnThread();
        scheduleRefresh(true);
    }

    /**
     * Queues an UpdateTask on the dispatcher; FetchCallback calls this after advancing the
     * selector.
     */
    final void scheduleUpdate() {
        dispatcher.execute(new UpdateTask(this));
    }

    /**
     * Sets the cache listener's key, then parses the bundle array and starts fetching its images.
     * The selector generation is captured before the fetch, so FetchCallback can drop the bundles
     * if the tree moved on meanwhile. A JSONException is logged and the fetch skipped, and
     * cacheListener.refresh runs in both cases.
     */
    void applyRemoteConfig(final Activity activity, JSONObject remoteConfig) {
        dispatcher.checkActivity(activity);
        dispatcher.assertResumed();
        cacheListener.setKey(remoteConfig.optString(lookupStrings[0]));

        try {
            JSONArray exp = remoteConfig.getJSONArray(lookupStrings[2]);
            List<UpdateBundle> experiments = UpdateBundle.fromJsonArray(exp);
            final Integer startingGen = selector.getGeneration();
            bitmapCache.fetchAll(experiments, new FetchCallback(this, startingGen, experiments));
        } catch (JSONException e) {
            ApptimizeLogger.infoTaggedThrowable(TAG, lookupStrings[1], e);
        }
        cacheListener.refresh();
    }

    /**
     * Passes the given JSON on to the cache listener.
     */
    void handleJson(JSONObject o) {
        cacheListener.handleJson(o);
    }

    /**
     * Each call adds a new layout listener and a new scroll listener to the root view's tree
     * observer. A null view entry, as the untracked path passes, skips only the selector update;
     * the cache refresh always runs.
     */
    void attachListeners(ViewEntry viewsData, View rootView) {

        dispatcher.assertResumed();

        ViewTreeObserver tree = rootView.getViewTreeObserver();

        if (null != tree) {
            tree.addOnGlobalLayoutListener(new LayoutListener(this));
            tree.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (null != viewsData)
            viewsData.update(selector);

        cacheListener.refresh();
    }

    /**
     * The resume is registered with the dispatcher before the task is queued, because the task's
     * tracker calls assert that an activity is resumed.
     */
    final void onActivityResumed(final Activity activity) {
        dispatcher.onResume(activity);
        dispatcher.dispatch(new ActivityResumeTask(this));
    }

    /**
     * Discards only mappings that were already built; an activity never looked up has no list, so
     * nothing is sent.
     */
    private void unregisterActivity(final Activity activity) {
        List<EventRecord> activityMappings = activityCache.getList(activity);
        if (null != activityMappings)
        {
            connection.discardEvents(activityMappings);
        }
    }

    private void onActivityDestroyed(Activity activity) {
        dispatcher.onPause(activity);
    }

    /**
     * Stores whether the object's activity passes isActivityAllowed. The map holds objects weakly,
     * so an entry goes away once its object is garbage collected.
     */
    private void recordObjectActivity(Object object, Activity activity) {
        observedObjects.put(object, isActivityAllowed(activity));
    }

    private void unregisterObject(Object object) {
        List<EventRecord> objectMappings = objectCache.getList(object);
        if (null != objectMappings)
        {
            connection.recordEvents(objectMappings);
        }
    }

    /**
     * Building the object's entry is deferred to an ObjectViewTask on the dispatcher.
     */
    private void scheduleObjectView(final Object object, final View view, final Integer position) {
        dispatcher.execute(new ObjectViewTask(this, object, view, position));
    }

    /**
     * Like unregisterActivity: the object's mappings are discarded only if they were built.
     */
    private void removeObject(Object object) {
        List<EventRecord> objectMappings = objectCache.getList(object);
        if (null != objectMappings)
        {
            connection.discardEvents(objectMappings);
        }
    }

    void scheduleViewUpdate(final ViewHandle viewHandle, final View view) {
        dispatcher.execute(new ViewUpdateTask(this, viewHandle, view));
    }

    /**
     * Discards the handle's mappings at once, then queues a ViewRemovalTask for the handle on the
     * dispatcher.
     */
    void removeViewEntry(final ViewHandle viewHandle) {
        List<EventRecord> viewMappings = viewCache.getList(viewHandle);
        if (null != viewMappings)
        {
            connection.discardEvents(viewMappings);
        }

        dispatcher.execute(new ViewRemovalTask(this, viewHandle));
    }

    /**
     * With no filter required, every activity is allowed; otherwise the activity must be
     * explicitly enabled.
     */
    final boolean isActivityAllowed(final Activity activity) {
        return !requireActivityFilter || AppEnvironmentUtils.isExplicitlyEnabled(activity);
    }

    static final String[] lookupStrings;

    // decodes the obfuscated lookup strings
    static {
        // Each of the six entries has every character XORed with one of five values chosen by its
        // index mod 5, then is interned. They serve as the config keys, log message and reflection
        // names used above.
        String[] decorationStrs = new String[6];
        decorationStrs[0] = "";
        decorationStrs[1] = "";
        decorationStrs[2] = "";
        decorationStrs[3] = "";
        decorationStrs[4] = "";
        decorationStrs[5] = "";
        for(int i = 0; i < decorationStrs.length; i++) {
            char[] chars = decorationStrs[i].toCharArray();
            for(int j = 0; j < chars.length; j++) {
                switch(j % 5) {
                    case 0: chars[j] ^= 5; break;
                    case 1: chars[j] ^= 124; break;
                    case 2: chars[j] ^= 111; break;
                    case 3: chars[j] ^= 74; break;
                    case 4: chars[j] ^= 105; break;
                }
            }
            decorationStrs[i] = new String(chars).intern();
        }
        lookupStrings = decorationStrs;
    }

    /**
     * Run when the images of a set of visual-change bundles are loaded: unless the change tree moved on
     * meanwhile, the bundles become its next generation and the views are updated.
     */
    static final class FetchCallback implements Runnable {
        private final ActivityViewTracker tracker;
        /**
         * Generation seen when the fetch started; apply does nothing if the selector has since
         * moved past it.
         */
        private final Integer startingGen;
        private final List<UpdateBundle> experiments;

        FetchCallback(ActivityViewTracker tracker, Integer startingGen, List<UpdateBundle> experiments) {
            this.tracker = tracker;
            this.startingGen = startingGen;
            this.experiments = experiments;
        }

        /**
         * Defers apply to the dispatcher instead of running it on the caller's thread.
         */
        @Override
        public void run() {
            tracker.dispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    apply();
                }
            });
        }

        private void apply() {
            final ExperimentSelector selector = tracker.selector;
            // Example: the fetch started at generation 3 and another update raised the selector to
            // 4 meanwhile, so these bundles are dropped.
            if (!startingGen.equals(selector.getGeneration())) {
                return;
            }
            // Starting at 3, every bundle's path is added under generation 4. selector.update is
            // then called with 4, and a view update is queued.
            final int generation = selector.getGeneration() + 1;
            for (UpdateBundle bundle : experiments) {
                selector.addPath(bundle.tags, bundle.actions, 0, generation);
            }
            selector.update(generation);
            tracker.scheduleUpdate();
        }
    }
}
