/*
 * Coordinates experiment state, attribute storage, user statistics and the outgoing event queue,
 * routing public calls for event tracking, attribute changes, forced experiments and participation
 * into those stores. Most methods return early once the shutdown flag is set, then work under the
 * instance monitor so that the shared id sets and stores change together. Attribute changes and
 * enable/disable calls go through processExperimentsThen, which asks the sync manager to refresh
 * and hands it a callback runnable; applyExperiments and finishRefresh then push the resulting
 * snapshot into the bucket fetcher and acknowledge enrolled ids on the event queue. Event methods
 * update statistics, queue a record, tell run observers and mark the request sender dirty;
 * sendPendingRequests later gathers that state under the lock and uploads it outside the lock.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Connection {

    static final String logTag = Connection.class.getSimpleName();

    /**
     * Owns the current sync record and snapshot; getCurrentState, getExperimentSnapshot and
     * getEnrolledIds all delegate to it, so every read of experiment state goes through this
     * object.
     */
    private final ExperimentSyncManager experimentManager;

    // Methods of an optional analytics class, resolved by reflection so there is no hard dependency on it.
    private Method trackMethod;
    /**
     * Both stay null when the class or either method cannot be resolved, and reportToThirdParty
     * then returns without doing anything.
     */
    private Method setParticipationMethod;

    /**
     * Receives each new snapshot through apply and answers default-variant and participation-time
     * queries for a given experiment id.
     */
    private final ConfigFetcher bucketFetcher;

    final RequestSender requestSender;
    final EntryStore eventQueue;

    /**
     * Copy-on-write lists let the notify loops iterate without holding the monitor while listeners
     * are added or removed from other threads.
     */
    List<ActionCallback> experimentListeners = new CopyOnWriteArrayList<>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    private List<RunObserver> observers = new CopyOnWriteArrayList<>();

    private final StateSyncer userStats;
    private final StateHolder stateStore;
    final boolean enabled;
    private final KeyStore attributeStore;
    private final String appKey;
    private final FeatureFlags featureFlags;
    private final ApptimizeSession2 variantSets;
    /**
     * Gate for reportToThirdParty: when false, nothing is sent through the reflected methods even
     * if they resolved.
     */
    private final boolean nativeHooks;

    private Counter counter;

    private final Clock clock;
    private final Lookup attributeProvider;

    private PendingTask eventHook;
    /**
     * Changed only in updateRefCount and only while trigger settings are active; it reaching zero
     * is what calls handleFailure on the sync manager.
     */
    private int refCount = 0;

    /**
     * Experiment ids forced on through enableExperiment; restored from the stored record in the
     * constructor, passed to every refresh and enqueue, and written back by saveExperimentState.
     */
    private final Set<Long> activeIds;

    /**
     * Ids whose participation has been recorded since the last finishRefresh; Set.add returning
     * false is how repeat activations are kept from being recorded twice.
     */
    private final Set<Long> participatedIds = new HashSet<>();

    /**
     * Serial wrapper over the shared callback executor, so run-listener callbacks and
     * trackEventAsync tasks leave the caller's thread but still run in the order they were
     * submitted.
     */
    private final SerialExecutor experimentUpdateExecutor;

    /**
     * Volatile because several methods read it before taking the monitor, or without taking it at
     * all, such as recordEvents and getExperiment.
     */
    volatile boolean shutdown = false;

    private Config environment;

    private final Context context;

    private Apptimize.OnExperimentRunListener runListener;

    public Connection(final StateHolder stateStore, final EntryStore eventQueue, final EventProcessor deviceInfo, final StateSyncer userStats,
                      final KeyStore attributeStore, final FeatureFlags featureFlags, final ApptimizeSession2 variantSets,
                      final ConfigFetcher bucketer,
                      final Apptimize.OnExperimentRunListener runListener,
                      final List<Apptimize.OnExperimentsProcessedListener> initialListeners,
                      final Lookup attributeProvider,
                      final String appId, final String appKey, final Map<String, Object> attributes, final Map<String, Object> defaultAttrs,
                      final DataStore stateCache, final DataStore defaultsCache,
                      final BitmapSink imageManager, final RequestSender requestSender,
                      final Context context,
                      final Config env,
                      final Counter counter,
                      final boolean enabled,
                      final boolean hooks) {

        final boolean debug = SyncResponse.debug;

        this.clock = env.getClock();
        this.stateStore = stateStore;
        this.eventQueue = eventQueue;
        this.deviceInfo = deviceInfo;
        this.userStats = userStats;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.variantSets = variantSets;
        this.bucketFetcher = bucketer;
        this.runListener = runListener;
        this.attributeProvider = attributeProvider;
        this.appKey = appKey;
        this.requestSender = requestSender;
        this.context = context;
        this.environment = env;

        if (initialListeners != null) {
            processedListeners.addAll(initialListeners);
        }
        this.enabled = enabled;
        this.counter = counter;
        this.nativeHooks = hooks;

        // Created before any processing starts, since dispatchExperimentRun and trackEventAsync
        // post to it.
        this.experimentUpdateExecutor = new SerialExecutor(SchedulerHolder.callbackExecutor);

        // Resolved before the first refresh so that a run reported during startup can already
        // reach reportToThirdParty.
        loadReflectionMethods();

        try {
            // declaredMethod(Integer.class) picks the declared method whose only parameter is
            // Integer, which here is updateRefCount; if none is found the error is logged and
            // eventHook stays null.
            eventHook = new TaskBuilder(this).registerMethod(strings[37], declaredMethod(Integer.class)).build(env.getTriggerSettings());
        } catch (NoSuchMethodException exc) {
            ApptimizeLogger.errorTaggedThrowable(logTag, strings[39], exc);
        }

        variantSets.setContextProvider(new StateProvider(this));

        // Counter, variant-set state and image sink are handed to the sync manager as its
        // providers list.
        final List providers = new ArrayList<>();
        providers.add(new CounterSource(counter));
        providers.add(variantSets.getState());
        providers.add(imageManager);
        experimentManager = new ExperimentSyncManager(stateStore, stateCache, defaultsCache, providers, this, counter, featureFlags, appKey, appId, env, variantSets.createBuilder());
        requestSender.register(this);

        // The results listener is attached before the first refresh below, so the result of that
        // refresh can reach it.
        experimentManager.addObserver(new ConnectionResultsListener(this));

        // A stored record brings back the forced ids from an earlier run; without one the set
        // starts empty, and it must exist before processExperiments passes it on.
        final SyncRecord existing = stateStore.getRecord();
        if (existing != null) {
            this.activeIds = existing.getActiveIds();

            ApptimizeLogger.infoTagged(logTag, strings[38] + activeIds.toString());
            if (debug) {
                ApptimizeLogger.traceEnabled = !ApptimizeLogger.traceEnabled;
            }
        } else {
            this.activeIds = new HashSet<>();
        }

        // The crash check and the first refresh run last, after every field they depend on has
        // been assigned.
        checkInstallation();
        processExperiments(attributes, defaultAttrs);
    }

    /**
     * Default entry point: refreshes with the given attributes and finishes through
     * ProcessExperimentsRunnable.
     */
    private synchronized void processExperiments(final Map<String, Object> attributes, final Map<String, Object> defaultAttrs) {
        processExperimentsThen(attributes, defaultAttrs, new ProcessExperimentsRunnable(this));
    }

    private synchronized void processExperimentsThen(final Map<String, Object> attributes, final Map<String, Object> defaultAttrs, final Runnable callback) {
        boolean hasOverrides = false;
        // The non-short-circuit | makes both stores run even when the first reports a change; with
        // || a changed custom map would leave the default attributes unsaved.
        if (attributeStore.setAttributes(Scope.CUSTOM, attributes)
                | attributeStore.setAttributes(Scope.DEFAULT, defaultAttrs)) {
            hasOverrides = true;
        }
        // True when either scope changed; carried through ResultsCallbackRunnable so that
        // applyExperiments can acknowledge enrolled ids for the new attributes.
        final boolean initialization = hasOverrides;
        // The statistics state is captured before the refresh and travels with the callback, so
        // the result is checked against the state that was current at request time.
        final ResultsV3 partial = userStats.getState();
        experimentManager.refresh(partial, activeIds, buildContext(),
                new ResultsCallbackRunnable(this, initialization, partial, callback));
    }

    /**
     * Applies the latest snapshot to the bucket fetcher, re-acknowledges enrolled ids when
     * attributes changed, and asks for a sync when the validated version is ahead of the stored
     * statistics or events are pending. For example, validated version 5 against stored version 4
     * requests a sync; equal versions with an empty queue do not.
     */
    synchronized void applyExperiments(final boolean initialization, final ResultsV3 validated) {
        ApptimizeLogger.debug(logTag, strings[2]);
        final SyncState snapshot = getExperimentSnapshot();
        if (snapshot != null) {
            bucketFetcher.apply(snapshot);
        }

        if (initialization) {
            eventQueue.acknowledgeIds(getEnrolledIds());
        }
        if (validated.getVersion() > userStats.getVersion() || eventQueue.hasPending()) {
            requestSender.requestSync();
        }
    }

    /**
     * Forwards to enqueueOrSend with the current statistics, the forced ids and a freshly built
     * context; force is passed through unchanged.
     */
    synchronized void trackEvent(final Experiment experiment, final String urlHash, final String etag, final boolean force) {
        if (shutdown) {
            return;
        }
        experimentManager.enqueueOrSend(experiment, urlHash, etag, force, userStats.getState(), activeIds, buildContext());
    }

    /**
     * Posts a MetaDataRefreshTask on the serial executor, so calls run off the caller's thread in
     * the order they were made.
     */
    void trackEventAsync(final Experiment experiment, final String urlHash, final String etag, final boolean force) {
        experimentUpdateExecutor.execute(new MetaDataRefreshTask(this, experiment, urlHash, etag, force));
    }

    /**
     * Same inputs as trackEvent, but always calls enqueue and has no force flag.
     */
    synchronized public void trackEventDefault(final Experiment experiment, final String urlHash, final String etag) {
        if (shutdown) {
            return;
        }
        experimentManager.enqueue(experiment, urlHash, etag, userStats.getState(), activeIds, buildContext());
    }

    public synchronized void trackEventObject(final Experiment experiment) {
        if (shutdown) {
            return;
        }
        experimentManager.onNewConfig(experiment);
    }

    /**
     * Despite its name, this asks the sync manager to revert to default state.
     */
    synchronized public void flush() {
        if (shutdown) {
            return;
        }
        experimentManager.revertToDefault();
    }

    /**
     * Called once a refresh completes; clearing participatedIds lets the first activation after a
     * refresh be recorded again. A clean database acknowledges with -1, otherwise with the version
     * of the current record.
     */
    synchronized void finishRefresh(final boolean cleanDatabase, final ResultsV3 validated) {
        participatedIds.clear();
        if (cleanDatabase) {
            eventQueue.acknowledge(-1, getEnrolledIds());
        } else {
            SyncRecord record = getCurrentState();
            final int version = record.getContent().getVersion();
            eventQueue.acknowledge(version, getEnrolledIds());
        }

        final SyncState snapshot = getExperimentSnapshot();
        bucketFetcher.apply(snapshot);

        // Statistics take the asset parameters and customizations from the validated results once
        // the snapshot has been applied.
        userStats.update(validated.getAssetParameters(), validated.getCustomizations());

        Map<String, Object> current;
        // A RuntimeException from the attribute provider is logged and treated as an empty map, so
        // one faulty provider cannot stop the refresh from finishing.
        try {
            current = attributeProvider.getAttributes();
        } catch (final RuntimeException e) {
            ApptimizeLogger.errorThrowable(logTag, strings[36], e);
            current = new HashMap<>();
        }
        // Enrolled ids are acknowledged again only if the provided-scope attributes actually
        // changed.
        if (attributeStore.setAttributes(Scope.PROVIDED, current)) {
            eventQueue.acknowledgeIds(getEnrolledIds());
        }
        // Marked dirty last, after the queue and statistics reflect the refresh.
        requestSender.markDirty();
    }

    /**
     * Both schedule methods only submit a runnable to the background executor and return; the work
     * itself runs on that executor.
     */
    final synchronized void scheduleSync() {
        SchedulerHolder.backgroundExecutor.submit(new DeferredRunnable(this));
    }

    final synchronized void scheduleUpload() {
        SchedulerHolder.backgroundExecutor.submit(new UploadRunnable(this));
    }

    /**
     * The record version defaults to 0 when no record exists; for example, with a stored record at
     * version 7 the context carries 7 together with the current counter value.
     */
    final synchronized EvalContext buildContext() {
        int version = 0;
        if (getCurrentState() != null) {
            version = getCurrentState().getContent().getVersion();
        }
        return new EvalContext(attributeProvider, getCustomAttributes(), getUserAttributes(), getFeatureFlags(), getDeviceInfos(), getVariantSets(), counter.getValue(), version);
    }

    /**
     * Adds the id, refreshes with empty attribute maps so the change is evaluated, then persists
     * the forced set; disableExperiment and clearEnabledExperiments follow the same three steps.
     */
    public synchronized void enableExperiment(Long id) {
        if (shutdown) {
            return;
        }
        activeIds.add(id);
        processExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveExperimentState();
    }

    public synchronized void disableExperiment(Long id) {
        if (shutdown) {
            return;
        }
        activeIds.remove(id);
        processExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveExperimentState();
    }

    public synchronized void clearEnabledExperiments() {
        if (shutdown) {
            return;
        }
        activeIds.clear();
        processExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveExperimentState();
    }

    synchronized public void addExperimentListener(ActionCallback listener) {
        experimentListeners.add(listener);
    }

    synchronized public void addRunObserver(RunObserver observer) {
        observers.add(observer);
    }

    /**
     * Persisting needs an existing record; without one the forced set is logged as an error and
     * kept only in memory.
     */
    synchronized public void saveExperimentState() {
        if (shutdown) {
            return;
        }
        SyncRecord existing = stateStore.getRecord();
        if (existing == null) {
            ApptimizeLogger.error(logTag, strings[0]);
            return;
        }
        SyncRecord updated = existing.withActiveIds(activeIds);
        stateStore.setRecord(updated);
    }

    /**
     * Replaces the user in the stored record with the clock's current user, again only when a
     * record already exists.
     */
    synchronized public void saveUserIdentity() {
        if (shutdown) {
            return;
        }
        final SyncRecord existing = stateStore.getRecord();
        if (existing == null) {
            ApptimizeLogger.error(logTag, strings[1]);
            return;
        }
        final SyncRecord updated = existing.withUser(clock.currentUser());
        stateStore.setRecord(updated);
    }

    /**
     * Null when no record has been stored yet.
     */
    synchronized public Long getCurrentUserId() {
        final SyncRecord snapshot = stateStore.getRecord();
        if (snapshot != null) {
            return snapshot.getUserId();
        }
        return null;
    }

    /**
     * Reached through eventHook by reflection. With trigger settings inactive the value is
     * dispatched back through the hook uncounted; otherwise it is added to refCount, so +1, +1,
     * -1, -1 brings the count to 0 and calls handleFailure under the monitor. The count itself is
     * updated outside the monitor.
     */
    private void updateRefCount(Integer updateValue) {
        ApptimizeLogger.debugUntracked(logTag, strings[40] + updateValue);
        if (!environment.getTriggerSettings().isActive()) {
            eventHook.dispatch(strings[42], updateValue);
            return;
        }

        refCount += updateValue;

        ApptimizeLogger.debugUntracked(logTag, strings[41] + refCount);
        if (refCount == 0) {
            synchronized (this) {
                experimentManager.handleFailure();
            }
        }
    }

    /**
     * The adapter wraps this instance so that publisher callbacks reach this connection.
     */
    public void registerCallback(final Publisher publisher) {
        publisher.subscribe(new CallbackAdapter(this));
    }

    /**
     * Unlike the tracking methods, these two hand batches straight to the queue without taking the
     * monitor or marking the sender dirty.
     */
    public void recordEvents(List<EventRecord> records) {
        if (shutdown) {
            return;
        }
        eventQueue.submitBatch(records);
    }

    public void discardEvents(List<EventRecord> records) {
        if (shutdown) {
            return;
        }
        eventQueue.onEvents(records);
    }

    /**
     * Looks a key up in the legacy values first and then in the fragments, returning null when
     * neither holds it or no snapshot exists. The finally block runs after the monitor is
     * released, so observers hear about enrollment whenever the key maps to an id, even if the
     * returned value is null.
     */
    public ExperimentValue getExperiment(String key) {
        if (shutdown) {
            return null;
        }
        Long id = null;
        try {
            synchronized (this) {
                final SyncState snapshot = getExperimentSnapshot();
                if (snapshot != null) {
                    id = snapshot.getExperimentIds().get(key);
                    final ExperimentValue legacy = snapshot.getValues().get(key);
                    if (legacy != null) {
                        return legacy;
                    } else {
                        final ExperimentValue fragment = snapshot.getFragments().get(key);
                        if (fragment != null) {
                            // The debug message differs only by whether the fragment is a
                            // TestMethodSpec; both kinds are returned the same way.
                            if (!(fragment instanceof TestMethodSpec)) {
                                ApptimizeLogger.debugTagged(logTag, strings[50] + Debug.describe(key) + strings[49]);
                            } else {
                                ApptimizeLogger.debugTagged(logTag, strings[51] + Debug.describe(key) + strings[52]);
                            }
                        }
                        return fragment;
                    }
                }
                return null;
            }
        } finally {
            if (id != null) {
                notifyExperimentEnrolled(id);
            }
        }
    }

    private void notifyExperimentEnrolled(long experimentId) {
        final boolean debug = SyncResponse.debug;
        for (RunObserver observer : observers) {
            observer.sendEnrolledExperiment(experimentId);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Runs without taking the monitor; observers are read from the copy-on-write list.
     */
    private void notifyEvent(String name, EventType type, Map<String, Object> properties) {
        final boolean debug = SyncResponse.debug;
        for (RunObserver observer : observers) {
            observer.sendEvent(name, type, properties);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Because content is already typed as Experiment, the instanceof check only rejects a null
     * content. Default-variant runs are also reported to the reflected analytics methods, and the
     * run listener is called later on the serial executor, never inline.
     */
    private synchronized void dispatchExperimentRun(Long id, boolean defaultVariant) {
        final SyncState snapshot = getExperimentSnapshot();
        if (snapshot == null) {
            return;
        }
        final Experiment content = snapshot.getState().getContent();
        if (!(content instanceof Experiment)) {
            return;
        }
        final Experiment2 experiment = content.findTest(id);
        if (defaultVariant && experiment != null) {
            reportToThirdParty(experiment);
        }
        if (runListener != null && experiment != null) {
            experimentUpdateExecutor.execute(new AbVariantRunnable(this, experiment, defaultVariant));
        }
    }

    /**
     * The listener is read under the monitor but called outside it, so listener code cannot block
     * other calls on this connection.
     */
    void notifyRunListener(final Experiment2 experiment, final boolean defaultVariant) {
        Apptimize.OnExperimentRunListener listener;
        synchronized (this) {
            listener = runListener;
        }
        if (listener != null) {
            listener.onExperimentRun(experiment.getTestName(), experiment.getVariantName(), defaultVariant);
        }
    }

    /**
     * Acts only for names whose value is in the legacy values map. A run is dispatched on every
     * call, but statistics removal, participation recording and marking dirty happen only the
     * first time the id enters participatedIds.
     */
    synchronized public void activateExperimentByName(String name) {
        if (shutdown) {
            return;
        }
        final SyncState snapshot = getExperimentSnapshot();
        if (snapshot == null) {
            return;
        }

        final Long experimentId = snapshot.getExperimentIds().get(name);
        if (experimentId == null)
            return;
        if (snapshot.getValues().containsKey(name)) {
            final boolean defaultVariant = bucketFetcher.isDefaultVariant(experimentId);
            dispatchExperimentRun(experimentId, defaultVariant);
            if (participatedIds.add(experimentId)) {
                userStats.removeItem(experimentId);
                eventQueue.recordParticipation(experimentId);
                requestSender.markDirty();
            }
        }
    }

    /**
     * The first block handles repeats: an id already recorded is only re-dispatched, as
     * non-default, if it is still enrolled. A first activation removes the statistics item,
     * records participation only for enrolled ids and always marks the sender dirty; observers are
     * told in finally, outside the monitor, even if a step throws.
     */
    public void activateExperimentById(final long experimentId) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            if (!participatedIds.add(experimentId)) {
                final Set<Long> ids = getEnrolledIds();
                if (ids.contains(experimentId)) {
                    dispatchExperimentRun(experimentId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                userStats.removeItem(experimentId);
                final Set<Long> ids = getEnrolledIds();
                if (ids.contains(experimentId)) {
                    eventQueue.recordParticipation(experimentId);
                    final boolean defaultVariant = bucketFetcher.isDefaultVariant(experimentId);
                    dispatchExperimentRun(experimentId, defaultVariant);
                }
                requestSender.markDirty();
            }
        } finally {
            notifyExperimentEnrolled(experimentId);
        }
    }

    /**
     * The value is stored both in statistics and in the event data under a table key, then
     * observers see the same map that was queued.
     */
    public void trackNumericEvent(String name, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            userStats.recordValue(name, value);
            final Map<String, Object> eventData = new HashMap<>();
            eventData.put(strings[3], value);
            eventQueue.recordEvent(name, EventType.VALUE, eventData);
            notifyEvent(name, EventType.VALUE, eventData);
            requestSender.markDirty();
        }
    }

    /**
     * Counts as a value of 1.0 with empty event data.
     */
    public void trackSimpleEvent(String name) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            userStats.recordValue(name, 1.0);
            final Map<String, Object> eventData = new HashMap<>();
            eventQueue.recordEvent(name, EventType.VALUE, eventData);
            notifyEvent(name, EventType.VALUE, eventData);
            requestSender.markDirty();
        }
    }

    /**
     * A null name throws before anything is recorded, and observers are notified before the
     * monitor is taken. START and STOP events are queued but never counted in statistics; other
     * types are counted under the type's prefix plus the name from buildEventName.
     */
    public void trackCustomEvent(String eventName, EventType eventType, Map<String, Object> properties) {
        if (shutdown) {
            return;
        }
        if (eventName == null) {
            throw new NullPointerException(strings[26]);
        }

        notifyEvent(eventName, eventType, properties);
        synchronized (this) {
            if (eventType != EventType.START && eventType != EventType.STOP) {
                userStats.recordValue(eventType.getV3Prefix() + buildEventName(eventName, eventType, properties), 1.0);
            }
            eventQueue.recordEvent(eventName, eventType, properties);

            requestSender.markDirty();
        }
    }

    /**
     * Only SCREEN and NAVIGATION names are built from properties; every other type returns the
     * name unchanged. The builder starts with one property value if present, then appends a second
     * value depending on which of two constants a property holds, and finally an optional last
     * value. Separators are added only when the builder is already non-empty.
     */
    private static String buildEventName(String eventName, EventType eventType, Map<String, Object> properties) {
        if (eventType != EventType.SCREEN && eventType != EventType.NAVIGATION) {
            return eventName;
        }

        StringBuilder eventNameBuilder = new StringBuilder("");
        if (properties.containsKey(strings[9])) {
            eventNameBuilder.append(properties.get(strings[18]));
        }

        if (strings[19].equals(properties.get(strings[11]))) {
            if (properties.containsKey(strings[12])) {
                if (eventNameBuilder.length() > 0) {
                    eventNameBuilder.append(strings[14]);
                }
                eventNameBuilder.append(properties.get(strings[10]));
            }
        } else if (strings[6].equals(properties.get(strings[7]))
                && properties.containsKey(strings[15])) {
            if (eventNameBuilder.length() > 0) {
                eventNameBuilder.append(strings[13]);
            }
            eventNameBuilder.append(properties.get(strings[17]));
        }
        // Without the final key, the result is whatever was built so far, possibly an empty
        // string.
        if (!properties.containsKey(strings[8])) {
            return eventNameBuilder.toString();
        }

        if (eventNameBuilder.length() > 0) {
            eventNameBuilder.append(strings[5])
                    .append(properties.get(strings[4]));
            return eventNameBuilder.toString();
        }
        eventNameBuilder.append(properties.get(strings[16]));
        return eventNameBuilder.toString();
    }

    /**
     * Queues a custom event under the given key without touching statistics or observers.
     */
    public void storeEventData(final String key, final Map<String, Object> properties) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            eventQueue.recordCustomEvent(key, properties);
            requestSender.markDirty();
        }
    }

    /**
     * Unlike trackSimpleEvent, observers are told before the monitor is taken, and the same empty
     * map is then queued.
     */
    public void trackEventWithCount(String name) {
        if (shutdown) {
            return;
        }
        final Map<String, Object> map = new HashMap<>();
        notifyEvent(name, EventType.VALUE, map);
        synchronized (this) {
            userStats.recordValue(name, 1.0);
            eventQueue.recordEvent(name, EventType.VALUE, map);
            requestSender.markDirty();
        }
    }

    /**
     * Uses recordDelta where the other value methods use recordValue, so the statistics entry
     * changes by the value given.
     */
    public void trackValue(String name, double value) {
        if (shutdown) {
            return;
        }
        synchronized (this) {
            userStats.recordDelta(name, value);
            final Map<String, Object> map = new HashMap<>();
            map.put(strings[35], value);
            eventQueue.recordEvent(name, EventType.VALUE, map);
            notifyEvent(name, EventType.VALUE, map);
            requestSender.markDirty();
        }
    }

    /**
     * All state is captured under the monitor, and the network upload runs outside it so other
     * calls are not blocked. Nothing is sent without a record or without at least one upload URL.
     */
    public void sendPendingRequests() {
        if (shutdown) {
            return;
        }
        SyncRecord existing;
        ResultsV3 partial;
        Map<String, Object> customMap;
        Map<String, Object> defaultMap;
        long lastEvent;
        List entries;
        List bundles;
        synchronized (this) {
            existing = experimentManager.getCurrentRecord();
            if (existing == null) {
                ApptimizeLogger.info(logTag, strings[28]);
                return;
            }
            partial = userStats.getState();
            customMap = attributeStore.getAllAttributes();
            defaultMap = attributeStore.getCustomAttributes();
            lastEvent = userStats.getVersion();
            entries = eventQueue.readPending();
            bundles = existing.getContent().getUploadUrls();
            if (bundles == null || bundles.size() == 0) {
                ApptimizeLogger.info(logTag, strings[27]);
                return;
            }
        }

        final HttpURLConnection response = requestSender.upload(bundles, existing, partial, customMap, defaultMap, lastEvent, entries, getExperimentSnapshot());
        // Only a non-null response commits the captured statistics state and passes the sent
        // entries, with the response, back to the queue.
        if (response != null) {
            userStats.applyState(partial);
            if (!entries.isEmpty()) {
                eventQueue.onResponse(entries, response);
            }
        }
    }

    /**
     * The flag is set before the stores stop, so calls that check it afterwards return early.
     */
    synchronized public void shutdown() {
        shutdown = true;
        eventQueue.shutdown();
        userStats.shutdown();
        requestSender.stop();
    }

    /**
     * Returns a fresh empty list after shutdown or before any snapshot exists.
     */
    synchronized public List<UpdateBundle> getExperiments() {
        if (shutdown) {
            return new ArrayList<>();
        }
        final SyncState snapshot = experimentManager.getState();
        if (snapshot == null) {
            return new ArrayList<>();
        } else {
            return snapshot.getBundles();
        }
    }

    public synchronized SyncRecord getCurrentState() {
        return experimentManager.getCurrentRecord();
    }

    synchronized public void setAttribute(String key, Object value) {
        setAttributeInScope(Scope.CUSTOM, key, value);
    }

    /**
     * Wraps the single key and value in a map and goes through applyAttributes like any batch.
     */
    synchronized public void setAttributeInScope(final Scope scope, final String key, final Object value) {
        applyAttributes(scope, new SingleAttributeMap(this, key, value));
    }


    /**
     * A refresh happens only when the store reports a change and a record with content exists;
     * otherwise the values are stored and nothing is re-evaluated.
     */
    synchronized public void applyAttributes(final Scope scope, final Map<String, Object> settings) {
        if (shutdown) {
            return;
        }
        if (attributeStore.setAttributes(scope, settings)) {
            SyncRecord state = experimentManager.getCurrentRecord();
            if (state == null || !(state.getContent() instanceof Experiment)) {
                return;
            }
            processExperimentsThen(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new ApplyAttributesRunnable(this));
        }
    }


    /**
     * Unlike applyAttributes, this refreshes whenever a record with content exists, whether or not
     * anything was removed.
     */
    synchronized public void removeAttributes(Scope scope) {
        if (shutdown) {
            return;
        }
        attributeStore.removeAttributes(scope);
        final SyncRecord state = experimentManager.getCurrentRecord();
        if (state == null || !(state.getContent() instanceof Experiment)) {
            return;
        }
        processExperimentsThen(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new RemoveAttributesRunnable(this));
    }

    /**
     * A crash report left by an earlier run is recorded as a PREVIOUS_CRASH diagnostic.
     */
    private synchronized void checkInstallation() {
        if (CrashReportStore.find(context, environment) != null) {
            environment.getDiagnostics().record(DiagnosticEvent.PREVIOUS_CRASH);
        }
    }

    /**
     * A missing class is logged at info level and a missing method at error level. If the first
     * method resolves and the second does not, trackMethod stays set while setParticipationMethod
     * stays null; reportToThirdParty checks both.
     */
    private synchronized void loadReflectionMethods() {
        try {
            final Class<?> clazz = Class.forName(strings[23]);

            trackMethod = clazz.getDeclaredMethod(strings[22], String.class, Map.class);
            setParticipationMethod = clazz.getDeclaredMethod(strings[24], String.class, String[].class);
            ApptimizeLogger.infoTagged(logTag, strings[21]);
        } catch (ClassNotFoundException exc) {
            ApptimizeLogger.infoTagged(logTag, strings[25]);
        } catch (NoSuchMethodException exc) {
            ApptimizeLogger.errorTagged(logTag, strings[20]);
        }
    }

    /**
     * Both reflected methods are invoked with a null receiver, as static methods. The first
     * receives a map with the test name, variant name and the two joined; the second receives
     * every participated test of getTestInfos as a joined test-and-variant string.
     */
    synchronized public void reportToThirdParty(Experiment2 experiment) {
        if (trackMethod == null ||
                setParticipationMethod == null ||
                !nativeHooks) {
            return;
        }

        try {
            final String source = strings[45];
            final String testName = experiment.getTestName();
            final String variantName = experiment.getVariantName();

            final Map<String, String> trackMap = new HashMap<>();
            trackMap.put(strings[44], experiment.getTestName());
            trackMap.put(strings[46], experiment.getVariantName());
            // Joined with no separator, so test "A" and variant "B" become "AB".
            trackMap.put(strings[47], testName + "" + variantName);

            trackMethod.invoke(null, source, trackMap);

            // Collect every test the user has participated in
            final Map<String, ApptimizeTestInfo> testInfo = getTestInfos();
            final ArrayList<String> participations = new ArrayList<>();

            final boolean debug = SyncResponse.debug;
            for (String enrolledTestName : testInfo.keySet()) {
                final ApptimizeTestInfo info = testInfo.get(enrolledTestName);
                if (info.userHasParticipated()) {
                    participations.add(info.getTestName() + "" + info.getEnrolledVariantName());
                }
                if (debug) {
                    break;
                }
            }

            setParticipationMethod.invoke(null, source, participations.toArray(new String[participations.size()]));
        } catch (IllegalAccessException exc) {
            ApptimizeLogger.errorTagged(logTag, strings[43]);
        } catch (InvocationTargetException exc) {
            ApptimizeLogger.errorTagged(logTag, strings[48]);
        }
    }


    /**
     * Builds one entry per enrolled id, keyed by test name, so a later id with the same test name
     * replaces an earlier one. Ids missing from the record's content are logged and skipped. First
     * participation comes from the bucket fetcher's times, last participation from the test's last
     * run time, and either stays null when unknown.
     */
    synchronized public Map<String, ApptimizeTestInfo> getTestInfos() {
        final boolean debug = SyncResponse.debug;
        final Map<String, ApptimizeTestInfo> retVal = new HashMap<>();
        final SyncRecord record = experimentManager.getCurrentRecord();
        if (record == null) {
            return Collections.unmodifiableMap(retVal);
        }

        final Experiment sender = record.getContent();
        if (!(sender instanceof Experiment)) {
            return Collections.unmodifiableMap(retVal);
        }
        final Experiment bundles = (Experiment) sender;

        final Map<Long, Long> allParticipations = bucketFetcher.getParticipationTimes();

        for (Long experimentId : getEnrolledIds()) {
            final Experiment2 testDetails = bundles.findTest(experimentId);
            if (testDetails == null) {
                ApptimizeLogger.errorTagged(logTag, strings[30] + experimentId + strings[29]);
                continue;
            }
            Date firstParticipation = null;
            if (allParticipations.containsKey(experimentId)) {
                firstParticipation = new Date(allParticipations.get(experimentId));
            }
            Date lastParticipation = null;

            if (testDetails.getLastRunTime() != null) {
                lastParticipation = new Date(testDetails.getLastRunTime());
            }

            final ApptimizeTestInfo info = new ApptimizeTestInfo(testDetails.getTestName(), testDetails.getTestId(),
                    testDetails.getVariantName(), experimentId, lastParticipation, firstParticipation,
                    bucketFetcher.getParticipation(experimentId));
            retVal.put(testDetails.getTestName(), info);
            if (debug) {
                break;
            }
        }
        return Collections.unmodifiableMap(retVal);
    }


    /**
     * Covers every test in the record's content, not only enrolled ones, keyed by id; each inner
     * map is made unmodifiable too.
     */
    synchronized public Map<Long, Map<String, Object>> getExperimentDetails() {
        final boolean debug = SyncResponse.debug;
        final Map<Long, Map<String, Object>> retval = new HashMap<>();
        final SyncRecord record = experimentManager.getCurrentRecord();
        if (record == null) {
            return Collections.unmodifiableMap(retval);
        }

        final Experiment sender = record.getContent();
        if (!(sender instanceof Experiment)) {
            return Collections.unmodifiableMap(retval);
        }
        final Experiment bundles = (Experiment) sender;

        for (Experiment2 experiment2 : bundles.getTests()) {
            final Map<String, Object> testDetails = new HashMap<>();
            testDetails.put(strings[34], experiment2.getId());
            testDetails.put(strings[32], experiment2.getVariantName());
            testDetails.put(strings[31], experiment2.getTestId());
            testDetails.put(strings[33], experiment2.getTestName());
            retval.put(experiment2.getId(), Collections.unmodifiableMap(testDetails));
            if (debug) {
                break;
            }
        }
        return Collections.unmodifiableMap(retval);
    }

    public String getAppKey() {
        return appKey;
    }

    public void setRunListener(final Apptimize.OnExperimentRunListener runListener) {
        this.runListener = runListener;
    }

    public void addProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(final Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    /**
     * Enrollment is whatever the sync manager currently reports, so the result changes after each
     * refresh.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return experimentManager.getExperimentIds();
    }

    public synchronized Lookup getAttributeProvider() {
        return attributeProvider;
    }

    public synchronized SyncState getExperimentSnapshot() {
        return experimentManager.getState();
    }

    public synchronized Map<String, Object> getCustomAttributes() {
        return Collections.unmodifiableMap(attributeStore.getCustomAttributes());
    }

    public synchronized Map<String, Object> getUserAttributes() {
        // Unlike getCustomAttributes, this returns the store's map without an unmodifiable
        // wrapper.
        return (attributeStore.getUserAttributes());
    }

    public synchronized Map<String, Object> getAttributesByType(final EntryFilter type) {
        return attributeStore.getAttributesByType(type);
    }

    public synchronized Map<String, Object> getAttributesInScope(final Scope scope) {
        return attributeStore.getAttributesInScope(scope);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getVariantSets() {
        return Collections.unmodifiableMap(variantSets.getAttributes());
    }

    public synchronized List<Map<String, Object>> getDeviceInfos() {
        return Collections.unmodifiableList(deviceInfo.getDeviceInfos());
    }

    /**
     * Tells the experiment listeners and the processed listeners that experiments have been processed.
     */
    void notifyExperimentsProcessed() {
        // Runs without the monitor; experiment listeners are called before processed listeners.
        for (ActionCallback listener : experimentListeners) {
            listener.execute();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : processedListeners) {
            listener.onExperimentsProcessed();
        }
    }

    Config getEnvironment() {
        return environment;
    }

    /**
     * Finds the declared method that takes exactly the given parameter types.
     */
    private static Method declaredMethod(Class<?>... parameterTypes) throws NoSuchMethodException {
        // Returns the first exact parameter-type match in getDeclaredMethods order and throws
        // NoSuchMethodException when none matches.
        for (Method method : Connection.class.getDeclaredMethods()) {
            if (Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                return method;
            }
        }
        throw new NoSuchMethodException();
    }

    /**
     * Source of the device infos that buildContext passes into each evaluation context.
     */
    private final EventProcessor deviceInfo;

    /**
     * Filled once by the static initializer; every log message and property key in this class is
     * read from it by index.
     */
    private static final String[] strings;

    // The string table is stored XOR-encoded with a repeating five-value key.
    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };

        // Each character is XORed with the value chosen by its position modulo 5, so positions 0,
        // 5 and 10 share one value and position 7 uses the value for remainder 2.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int xor;
                switch (j % 5) {
                    case 0:  xor = 103; break;
                    case 1:  xor =  49; break;
                    case 2:  xor =  52; break;
                    case 3:  xor =  55; break;
                    default: xor = 112; break;
                }
                chars[j] ^= xor;
            }
            // Interning lets equal decoded entries share a single String instance.
            strings[i] = new String(chars).intern();
        }
    }
}
