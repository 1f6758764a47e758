/*
 * Static entry point holding the single SDK instance. setup checks the settings, then builds and
 * wires every part once under a lock, then waits for the first metadata. Every public call goes
 * through active(), which returns null before setup and while the SDK is off, so those calls
 * quietly do nothing. Forced code-block variants live in static fields that forceVariant and
 * clearForcedVariants change under the same lock.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The SDK's public face: the app starts it with setup() and then runs code-block tests, reads
 * dynamic variables, tracks events and sets user attributes through its static calls.
 */
public class Apptimize {
    static final String logTag = Apptimize.class.getSimpleName();
    /**
     * Guards sdk, sdkState, instance and the forced-variant fields; setup, disable, active and the
     * override calls all take it.
     */
    static final Object lock = new Object();

    /** The configured SDK; null until setup() has run. */
    static ApptimizeConfig sdk;
    /** The SDK's run state; its log() answers true when the SDK is off and a call must do nothing. */
    static Tracker sdkState;
    static Apptimize instance;
    /** Counted down when the first metadata has been processed. */
    static CountDownLatch readyLatch = new CountDownLatch(1);
    /** When set, code-block tests run the variant methods named in testOverrides. */
    static boolean forced;
    /**
     * Maps a test name to a variant method name; a plain HashMap, written only under lock.
     */
    static final Map<String, String> testOverrides = new HashMap<String, String>();

    /** Told, for each code-block test run, which variant ran. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean isFirstRun);
    }

    /** Told each time new metadata has been processed. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    private final SdkState session;
    private final Config config;
    private final ApptimizeOptions options;

    private Apptimize(SdkState session, Config config, ApptimizeOptions options) {
        this.session = session;
        this.config = config;
        this.options = options;
    }

    Tracker getSession() {
        return session;
    }

    /** The SDK's run state: on / off, started, first metadata processed. */
    static final class SdkState implements Tracker {
        /**
         * Volatile: written from setup, disable and the metadata path, and read from any thread
         * without the lock.
         */
        private volatile boolean active = true;
        private volatile boolean loaded;
        private volatile boolean started;
        /**
         * Fixed at construction; false in offline mode or with no server URL, which keeps isReady
         * false for good.
         */
        private final boolean online;
        private Config config;

        SdkState(boolean online) {
            this.online = online;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void reset() {
            // Leaves active and the ready latch alone: a reset SDK keeps its on/off state, and
            // waiters already released stay released.
            loaded = false;
            started = false;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        /**
         * Means the same as isLoaded: metadata has been processed.
         */
        @Override
        public boolean isConnected() {
            return loaded;
        }

        /** @return true when metadata is expected: started, on and not offline */
        @Override
        public boolean isReady() {
            return started && active && online;
        }

        @Override
        public void start() {
            started = true;
        }

        /** Metadata has been processed. */
        @Override
        public void applyConfig(JSONObject response) {
            // The response is not read; the processed listener in connect passes null. Later
            // count-downs of the latch have no effect.
            loaded = true;
            readyLatch.countDown();
        }

        @Override
        public void setEnvironment(Config env) {
            this.config = env;
        }

        /** @return true when the SDK is off: the call is logged and must do nothing */
        @Override
        public boolean log(ApptimizeOptions.LogLevel level, String message, String messageType) {
            // Inverted sense: false means the caller goes on. The level argument plays no part in
            // the decision.
            if (active) {
                return false;
            }
            ApptimizeLogger.debugUntracked(message, messageType);
            return true;
        }
    }

    /**
     * Starts the SDK.
     *
     * @param context    any context of the app
     * @param appKey     the app's key
     * @param options    options; may be null
     * @param properties the app's settings, read through ApptimizeConfig's readers; may be null.
     *                   An unknown setting is refused with ApptimizeException2.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // Defaults are filled in so the rest of setup can assume non-null options and properties.
        // The setters below change the caller's options object itself.
        if (options == null) {
            options = new ApptimizeOptions();
        }
        if (properties == null) {
            properties = new Properties();
        }
        // Runs before any SDK state is created, so a refused setting stops setup with nothing
        // built.
        ApptimizeConfig.validateProperties(properties);
        // An explicit appKey wins; the settings supply one only when the argument is null.
        if (appKey == null) {
            appKey = ApptimizeConfig.readAppKey(properties);
        }
        String logLevel = ApptimizeConfig.readLogLevel(properties);
        // A log level in the settings overrides the one in options. The text must be an exact
        // constant name such as "DEBUG"; anything else makes valueOf throw
        // IllegalArgumentException.
        if (logLevel != null) {
            options.setLogLevel(ApptimizeOptions.LogLevel.valueOf(logLevel));
        }
        if (options.getLogLevel() != null) {
            ApptimizeLogger.setLogLevel(options.getLogLevel());
        }
        // The timeout and server URL are filled from the settings only where options left them
        // null, so here, unlike the log level, explicit options win.
        if (options.getUpdateMetaDataTimeout() == null) {
            options.setUpdateMetaDataTimeout(ApptimizeConfig.readTimeoutMillis(properties));
        }
        if (options.getServerUrl() == null) {
            options.setServerUrl(ApptimizeConfig.readBaseUrl(properties));
        }
        Boolean enabled = ApptimizeConfig.readEnabled(properties);
        boolean offline = ApptimizeConfig.readOfflineMode(properties);

        synchronized (lock) {
            // A second setup is logged and ignored, but the log level it applied above has already
            // taken effect.
            if (sdk != null) {
                ApptimizeLogger.warningTagged(logTag, "setup");
                return;
            }
            Context appContext = context.getApplicationContext();
            // Online needs both offline mode off and a server URL. For example, offline=false with
            // no URL still gives an SDK that never reports ready.
            SdkState session = new SdkState(!offline && options.getServerUrl() != null);
            // A missing enabled setting (null) means on; only an explicit false starts the SDK
            // off.
            session.setActive(enabled == null || enabled);
            Config config = new Config();
            config.setSettings(options);
            config.setState(session);
            session.setEnvironment(config);

            // Wiring happens inside the lock, so a concurrent active() waits until sdk, sdkState
            // and instance are all assigned.
            sdk = connect(appContext, appKey, options, properties, config, session);

            sdkState = session;
            instance = new Apptimize(session, config, options);
            // Started last, so isReady turns true only once everything is in place.
            session.start();
        }
        // Outside the lock, because holding it through the wait would block every public call for
        // the whole timeout.
        setExecutionMode(options, ExecutionMode.START);
    }

    /** Default time between two syncs with the server, when the settings name none. */
    private static final long SYNC_INTERVAL_MILLIS = 60000L;

    /** Creates the SDK's parts and connects them. */
    private static ApptimizeConfig connect(Context appContext, String appKey, ApptimizeOptions options,
            Properties properties, Config config, final SdkState session) {
        // Cross-process channel, callbacks, UI thread.
        EventSource eventSource = new EventSource();
        CallbackHost callbacks = new CallbackHost(SchedulerHolder.callbackExecutor);
        config.setEventSource(eventSource);
        config.setDispatcher(callbacks);
        config.setClock(new Clock());
        ConfigHolder.getInstance().setup(eventSource, callbacks);
        // The channel is chosen once: a ServiceBridge when the app has activities in another
        // process, a SessionListener otherwise. It is attached to the event source before
        // connect() is called.
        BaseListener channel = AppEnvironmentUtils.hasOtherProcessActivities(appContext)
                ? new ServiceBridge(eventSource, appContext, callbacks)
                : new SessionListener(eventSource);
        eventSource.setListener(channel);
        channel.connect();
        UiDispatcher ui = new UiDispatcher();

        // Storage, event log, attributes.
        String deviceId = AppEnvironmentUtils.getStoredValue(appContext, config);
        // Four separate stores. The state store is shared by the key store, user stats, variant
        // sets, the connection's state holder and the final configuration.
        DataStore events = new DataStore(appContext, "events");
        DataStore state = new DataStore(appContext, "state");
        DataStore defaults = new DataStore(appContext, "defaults");
        DataStore participation = new DataStore(appContext, "participation");
        final KeyStore keys = new KeyStore(state);
        EventProcessor processor = new EventProcessor();
        EntryStore entryStore = new EntryStore(events, keys, processor, new SyncListener(), config, events.getQueue(),
                new SerialExecutor(eventSource.getExecutor()));
        StateSyncer userStats = new StateSyncer(state, config);
        ApptimizeSession2 variantSets = new ApptimizeSession2(state, config, new ListenerRegistry(), ui, eventSource.getExecutor());

        // Metadata, experiments, server.
        Long interval = ApptimizeConfig.readIntervalMillis(properties);
        // With no interval in the settings, the sync period is SYNC_INTERVAL_MILLIS: 60000 ms, one
        // minute.
        RequestSender sender = new RequestSender(config, options.getServerUrl(), appKey,
                interval == null ? SYNC_INTERVAL_MILLIS : interval);
        BitmapCache images = new BitmapCache(appContext, ui, SchedulerHolder.backgroundExecutor, new RequestClient(), config);
        // Attributes provided from outside the SDK (stored under Scope.PROVIDED): the app has no provider here.
        Lookup attributes = new Lookup() {
            // Always empty: getAttributes returns a fresh empty map, hasValue is false for every
            // name and getValue is null.
            @Override
            public Map<String, Object> getAttributes() {
                return new HashMap<String, Object>();
            }

            @Override
            public boolean hasValue(String name) {
                return false;
            }

            @Override
            public Object getValue(String name) {
                return null;
            }
        };
        // Filled only once the controller is built below. The controller needs the connection, and
        // the connection needs this listener list, so until then the listener skips the
        // controller.
        final AtomicReference<ExperimentController> controllerRef = new AtomicReference<ExperimentController>();
        List<OnExperimentsProcessedListener> processed = new ArrayList<OnExperimentsProcessedListener>();
        processed.add(new OnExperimentsProcessedListener() {
            @Override
            public void onExperimentsProcessed() {
                // Marks the SDK loaded and releases setup's wait before the controller hears of
                // the change.
                session.applyConfig(null);
                ExperimentController controller = controllerRef.get();
                if (controller != null) {
                    controller.stateChanged(DeviceMetadata.current);
                }
            }
        });
        // The device id's hashCode seeds the feature flags, so a null device id fails here with
        // NullPointerException. The on/off state and the engine check are each evaluated once,
        // here.
        Connection connection = new Connection(new StateHolder(state, config, false), entryStore, processor, userStats, keys,
                new FeatureFlags(deviceId.hashCode(), new HashMap<String, Boolean>()), variantSets,
                new ConfigFetcher(participation, config), null, processed, attributes, appContext.getPackageName(), appKey,
                new HashMap<String, Object>(), new HashMap<String, Object>(), state, defaults, images, sender, appContext,
                config, new Counter(), session.isActive(), NativeLibraryLoader.engine != null);
        config.setConnection(connection);

        // Live dashboard session.
        final RequestSender refresher = sender;
        // A new random id for each setup, shared by the controller and the dashboard session so
        // both name the same session.
        String sessionId = UUID.randomUUID().toString();
        // The controller and the dashboard trigger syncs through the same request sender.
        ExperimentController controller = new ExperimentController(connection, new Runnable() {
            @Override
            public void run() {
                refresher.requestSync();
            }
        }, appContext.getPackageName(), deviceId, deviceId, sessionId, System.currentTimeMillis());
        controllerRef.set(controller);
        ApptimizeSession dashboard = new ApptimizeSession(sessionId, appKey, deviceId,
                new Transport(options.getDashboardUrl(), deviceId), controller, new Scheduler() {
                    @Override
                    public void trigger() {
                        refresher.requestSync();
                    }
                }, config, !session.isActive());
        dashboard.addListener(new DeviceInfoListener(dashboard, appContext));
        connection.addRunObserver(dashboard);
        Publisher<Config> configs = new Publisher<Config>();
        dashboard.subscribe(configs);
        configs.publish(config);
        ThreadHelper.setSession(dashboard);

        // Views, activities, hooks.
        ActivityViewTracker viewTracker = new ActivityViewTracker(appContext.getClassLoader(), new SyncClient(), dashboard,
                config, connection, ui, images, false);
        ActivityTracker activities = new ActivityTracker(ui);
        // The cast assumes getApplicationContext() returns the Application object, as it does in a
        // normal app process.
        activities.register((Application) appContext);
        // Set right after registration; any show event handled before this line goes straight to
        // the UI dispatcher instead.
        activities.setViewTracker(viewTracker);
        NativeLibraryLoader hooks = new NativeLibraryLoader();
        // All three hook sets go into one NativeLibraryLoader: the view tracker's node factory,
        // lifecycle hooks and click tracking.
        viewTracker.nodeFactory.install(hooks);
        new LifecycleHooks(ui, viewTracker).install(hooks);
        new ClickTracker(ui, connection).install(hooks);

        ApptimizeConfig sdk = new ApptimizeConfig(connection, dashboard, config, appContext, appKey, events, state,
                options, properties);
        // Only after every part is wired does the dashboard refresh and the first sync get
        // requested; that sync's metadata later releases setup's wait.
        dashboard.refresh();
        sender.requestSync();
        return sdk;
    }

    /**
     * Same as the four-argument setup with null properties, so only options and defaults apply.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    /** Waits, up to the options' timeout, for the first metadata (see MetaDataUpdateTask). */
    static void setExecutionMode(ApptimizeOptions options, ExecutionMode mode) {
        // run() is called directly, so the wait happens on the caller's own thread.
        new MetaDataUpdateTask(options, mode).run();
    }

    /** Turns the SDK off for the rest of the process: every call becomes a no-op and the connection stops. */
    static void disable() {
        synchronized (lock) {
            // Before setup, both are null and nothing is kept, so a later setup starts according
            // to its own settings.
            if (sdkState != null) {
                sdkState.setActive(false);
            }
            if (sdk != null) {
                // Done under the lock, so active() calls wait until both the flag and the shutdown
                // are complete.
                sdk.getExperimentManager().shutdown();
            }
        }
    }

    /** Runs a code-block test: the method of the user's variant, baseline() otherwise. */
    public static void runTest(String testName, ApptimizeTest test) {
        // Works before setup, using default options. A non-null RuntimeException from the supplier
        // is thrown to the caller as it is.
        ApptimizeOptions options = instance == null ? new ApptimizeOptions() : instance.options;
        RuntimeException failure = new TestFailureSupplier(test, testName, options).getValue();
        if (failure != null) {
            throw failure;
        }
    }

    /** Makes runTest run the named variant method of the test, whatever the metadata says. */
    public static void forceVariant(String testName, String variantMethodName) {
        synchronized (lock) {
            // Overrides accumulate per test name; a second call for the same test replaces the
            // method name.
            testOverrides.put(testName, variantMethodName);
            forced = true;
        }
    }

    public static void clearForcedVariants() {
        synchronized (lock) {
            testOverrides.clear();
            forced = false;
        }
    }

    public static void track(String eventName) {
        new EventTrackingTask(eventName).run();
    }

    public static void track(String eventName, double value) {
        ApptimizeConfig config = active();
        // The check comes before the null test on config, so NaN or infinity is warned about even
        // while the SDK is off.
        if (eventName == null || !Double.isFinite(value)) { // neither can be stored or uploaded
            ApptimizeLogger.warningTagged(logTag, "track");
        } else if (config != null) {
            config.recordMetric(eventName, value);
        }
    }

    /** @return the SDK's identifier of this install; null before setup */
    public static String getDeviceId() {
        return new ApptimizeStringSupplier().getValue();
    }

    public static void setUserAttribute(String name, Object value) {
        ApptimizeConfig config = active();
        if (config != null) {
            config.putValue(name, value);
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        ApptimizeConfig config = active();
        // Null, not an empty map, both before setup and while the SDK is off.
        return config == null ? null : config.getTestInfos();
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        ApptimizeConfig config = active();
        if (config != null) {
            config.addRunListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeConfig config = active();
        if (config != null) {
            config.addProcessedListener(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeConfig config = active();
        if (config != null) {
            config.removeProcessedListener(listener);
        }
    }

    /** Writes the queued events to the local event log; they are uploaded at the next sync. */
    public static void flushEvents() {
        ApptimizeConfig config = active();
        if (config != null) {
            config.flushEvents();
        }
    }

    /** @return the configured SDK, or null when it is not set up or is off */
    static ApptimizeConfig active() {
        synchronized (lock) {
            // log() returns true when the SDK is off, so off behaves like not set up. Before
            // setup, sdkState and sdk are both null and null is returned.
            if (sdkState != null && sdkState.log(ApptimizeOptions.LogLevel.VERBOSE, logTag, "")) {
                return null;
            }
            return sdk;
        }
    }
}
