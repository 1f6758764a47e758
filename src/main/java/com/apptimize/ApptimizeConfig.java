/*
 * Acts as a facade over an experiment connection, a session, a config object and two data stores:
 * it tracks events, manages attribute scopes, resolves typed variable values and runs tests by
 * reflection. It also offers static readers that validate and parse a Properties object into
 * settings. Variable resolution looks up an experiment value by variable name, checks its type and
 * any static default string, activates the experiment, and then returns either the experiment's
 * value or the variable's default. Test runs look up a TestMethodSpec, find a public no-argument
 * method on the test through reflection, and invoke it, calling baseline when the method is
 * missing or unusable. The lookup tables that the static readers use are built once in the static
 * initializer.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds the Apptimize configuration, reads configuration properties and resolves
 * variable values and test methods.
 */
public class ApptimizeConfig {
    /**
     * Returned by getAppKey; nothing else in this class reads it.
     */
    private final String apiKey;

    private final Context appContext;
    private final Properties properties;

    /**
     * Both stores are flushed together by flushEvents, the event store first.
     */
    private final DataStore eventStore;
    private final DataStore stateStore;

    /**
     * Every tracking, attribute, listener and experiment lookup call in this class delegates to
     * this connection, and runTestByName passes it to invokeTest for activation.
     */
    private final Connection experimentManager;
    private final ApptimizeSession session;
    /**
     * Supplies the event source and the diagnostics reporter, and is passed to AppEnvironmentUtils
     * when the device id is read.
     */
    private final Config config;
    private final ApptimizeOptions options;

    public ApptimizeConfig(Connection experimentManager, ApptimizeSession session, Config config, Context
            appContext, String apiKey, DataStore eventStore, DataStore stateStore, ApptimizeOptions options,
                           Properties properties) {
        this.experimentManager = experimentManager;
        this.session = session;
        this.config = config;
        this.appContext = appContext;
        this.apiKey = apiKey;
        this.eventStore = eventStore;
        this.stateStore = stateStore;
        this.options = options;
        this.properties = properties;

        // With Config.debugFlag set, each construction flips ApptimizeLogger.traceEnabled, so
        // building two instances returns it to its previous state.
        if (Config.debugFlag) {
            ApptimizeLogger.traceEnabled = !ApptimizeLogger.traceEnabled;
        }
    }

    public Connection getExperimentManager() {
        return experimentManager;
    }

    public ApptimizeSession getConfigStore() {
        return session;
    }

    public EventSource getEventSource() {
        return config.getEventSource();
    }

    /**
     * Assigned in the static initializer to the class's simple name, and used as the tag for every
     * log call here.
     */
    private static final String logTag;

    /**
     * Public and mutable; it is assigned once in the static initializer.
     */
    public static String defaultKey;

    public void trackEvent(String name) {
        experimentManager.trackSimpleEvent(name);
    }

    public void recordMetric(String eventName, double metric) {
        experimentManager.trackNumericEvent(eventName, metric);
    }

    public void setMetric(String eventName, double metric) {
        experimentManager.trackValue(eventName, metric);
    }

    public void recordEvent(String eventName, EventType type, Map<String, Object> userProperties) {
        // Copies the caller's map so that the connection never receives the caller's own instance;
        // a null map throws NullPointerException from the HashMap copy constructor.
        HashMap<String, Object> newProperties = new HashMap<String, Object>(userProperties);
        experimentManager.trackCustomEvent(eventName, type, newProperties);
    }

    /**
     * Returns the value of the variable.
     * <p>
     * If no value is found for the variable or the value does not match it, the
     * default value of the variable is returned.
     *
     * @param apptimizeVar Variable object for which to get a value.
     * @return Chosen variable value.
     */
    public <T> T getVariableValue(ApptimizeVar<T> apptimizeVar) {
        // Read once; when true, the experiment's value is returned even if the experiment reports
        // that it uses its default.
        boolean debugFlag = Config.debugFlag;
        String name = VariableUtil.getName(apptimizeVar);

        Object defaultValue = VariableUtil.getDefaultValue(apptimizeVar);

        // A null result means no experiment supplies this variable name.
        ExperimentValue val = experimentManager.getExperiment(name);

        // With no experiment, the default is returned without activation and without any
        // diagnostic report.
        if (val == null) {
            ApptimizeLogger.debugTagged(logTag, decodedStrings[12] + Debug.describe(name) + decodedStrings[13]);
            return (T) defaultValue;
        }

        // On a type mismatch, an error is logged, INVALID_VARIABLE is reported and the default is
        // returned, and the experiment is never activated.
        if (!val.getType().equals(VariableUtil.getType(apptimizeVar))) {
            ApptimizeLogger.errorTagged(logTag, decodedStrings[10] + Debug.describe(name) + decodedStrings[7]
                    + val.getType() + decodedStrings[4]);

            config.getDiagnostics().report(
                    DiagnosticEvent.INVALID_VARIABLE);

            return (T) defaultValue;
        }

        // When the variable has a static default string, the experiment value must be a
        // StringExperimentValue whose string equals it exactly, with case counting; any other case
        // reports INVALID_VARIABLE and falls back to the default.
        String staticDefaultString = VariableUtil.getStaticDefaultString(apptimizeVar);
        if (staticDefaultString != null) {

            if (!(val instanceof StringExperimentValue)) {
                ApptimizeLogger.errorTagged(logTag, decodedStrings[8] + Debug.describe(name) + decodedStrings[6]);

                config.getDiagnostics().report(
                        DiagnosticEvent.INVALID_VARIABLE);

                return (T) defaultValue;
            }

            String newValueString = ((StringExperimentValue) val).getStringValue();

            if (!staticDefaultString.equals(newValueString)) {
                ApptimizeLogger.errorTagged(logTag, decodedStrings[14] + Debug.describe(name) + decodedStrings[5]
                        + newValueString + decodedStrings[11]);

                config.getDiagnostics().report(
                        DiagnosticEvent.INVALID_VARIABLE);

                return (T) defaultValue;
            }
        }

        // Reached only after all checks pass, so a variable rejected above never triggers
        // activation.
        experimentManager.activateExperimentByName(name);

        T result;
        // For example, usesDefault true with debugFlag false yields defaultValue, while
        // usesDefault false yields val.getValue(); the cast is unchecked, so a wrongly typed value
        // surfaces as a ClassCastException at the caller's assignment.
        if (!val.usesDefault() || debugFlag) {
            result = (T) val.getValue();
        } else {
            result = (T) defaultValue;
        }

        // Concatenating with an empty string means a null result is logged as the text null.
        ApptimizeLogger.infoTagged(logTag, decodedStrings[9] + Debug.describe(name) + decodedStrings[15] + result + "");

        return result;
    }

    /**
     * Puts a key-value pair into the experiment manager.
     *
     * @param key   Key for the pair.
     * @param value Value for the pair.
     */
    public void putValue(String key, Object value) {
        // Delegates without a scope, unlike putScopedValue below.
        experimentManager.setAttribute(key, value);
    }

    public void putScopedValue(Scope scope, String key, Object value) {
        experimentManager.setAttributeInScope(scope, key, value);
    }
    public void putScopedValues(Scope scope, Map<String, Object> values) {
        experimentManager.applyAttributes(scope, values);
    }
    /**
     * Removes every attribute the connection holds for the given scope.
     */
    public void clearScope(Scope scope) {
        experimentManager.removeAttributes(scope);
    }
    public Map<String, Object> getScopeValues(Scope scope) {
        return experimentManager.getAttributesInScope(scope);
    }


    /**
     * Returns a map of TestName->TestInfo
     *
     * @return a map of TestName->TestInfo of tests
     */
    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return experimentManager.getTestInfos();
    }

    /**
     * Returns a map of time points->Map of property key->value.
     *
     * @return a map of time points->Map of property key->value
     */
    public Map<Long, Map<String, Object>> getTimedEvents() {
        // Delegates to getExperimentDetails, keyed by time point.
        return experimentManager.getExperimentDetails();
    }

    public String getDeviceId() {
        // The id is read through AppEnvironmentUtils from the application context and the config.
        return AppEnvironmentUtils.getStoredValue(appContext, config);
    }

    /**
     * Delegates to setRunListener on the connection.
     */
    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentManager.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        experimentManager.removeProcessedListener(listener);
    }

    /**
     * Each property name must be in allowedKeys and have a String value, or ApptimizeException2
     * naming the key is thrown; values are trimmed in place, so the caller's Properties object is
     * modified, and with debugFlag set the loop stops after the first key.
     */
    public static void validateProperties(Properties properties) {
        boolean debugFlag = Config.debugFlag;
        for (Enumeration<?> en = properties.propertyNames(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();

            // Properties.getProperty returns null for a non-String value, and such an entry is
            // rejected below.
            String value = properties.getProperty(key);

            if (value == null || !allowedKeys.contains(key)) {
                throw new ApptimizeException2(decodedStrings[18] + key);
            }

            properties.setProperty(key, value.trim());

            if (debugFlag) {
                break;
            }
        }
    }

    /**
     * Returns the direct property when the first key is present; otherwise the value is mapped
     * through defaultSettings, which may throw, or null is returned when that key is absent too.
     */
    public static String readAppKey(Properties properties) {
        if (properties.containsKey(decodedStrings[70])) {
            return properties.getProperty(decodedStrings[69]);
        }

        return readMappedValue(properties, decodedStrings[68], defaultSettings);
    }

    private static final String[] decodedStrings;

    static {
        // Holds 71 entries, indexed from 0 through 70 by the methods below.
        String[] strings = new String[71];
        for (int index = 0; index < strings.length; index++) {
            // Each entry passes through toCharArrayXor and then decodeString, and the result is
            // interned.
            strings[index] = decodeString(toCharArrayXor(""));
        }
        decodedStrings = strings;
        logTag = ApptimizeConfig.class.getSimpleName();
        defaultKey = decodeString(toCharArrayXor(""));

        Set<String> keys = new HashSet<String>();
        // Ten entries are added, but duplicates collapse, so the set can end up smaller than ten.
        for (int index = 0; index < 10; index++) {
            keys.add(decodeString(toCharArrayXor("")));
        }
        // The set is wrapped as unmodifiable so that later code cannot alter the lookup used by
        // validateProperties.
        allowedKeys = Collections.unmodifiableSet(keys);

        Map<String, String> settings = new HashMap<String, String>();
        // Four pairs are put into the map, and a repeated key overwrites its earlier value, so the
        // map holds at most four entries.
        for (int index = 0; index < 4; index++) {
            String key = decodeString(toCharArrayXor(""));
            String value = decodeString(toCharArrayXor(""));
            settings.put(key, value);
        }
        defaultSettings = Collections.unmodifiableMap(settings);

        settings = new HashMap<String, String>();
        for (int index = 0; index < 4; index++) {
            String key = decodeString(toCharArrayXor(""));
            String value = decodeString(toCharArrayXor(""));
            settings.put(key, value);
        }
        // Used by readEnvironment in the same way that defaultSettings is used by readAppKey.
        fallbackSettings = Collections.unmodifiableMap(settings);
    }

    /**
     * Same pattern as readAppKey but mapped through fallbackSettings; its result gates
     * readTimeoutMillis and readIntervalMillis.
     */
    public static String readEnvironment(Properties properties) {
        if (properties.containsKey(decodedStrings[27])) {
            return properties.getProperty(decodedStrings[25]);
        }

        return readMappedValue(properties, decodedStrings[26], fallbackSettings);
    }

    /**
     * Returns the raw value without any mapping, or null when the key is absent.
     */
    public static String readLogLevel(Properties properties) {
        if (properties.containsKey(decodedStrings[16])) {
            return properties.getProperty(decodedStrings[17]);
        }

        return null;
    }

    static final Map<String, String> fallbackSettings;

    static final Set<String> allowedKeys;

    static final Map<String, String> defaultSettings;

    /**
     * A present key whose value is not a key of fallbacks throws ApptimizeException2 naming both;
     * for example, with fallbacks {A=x}, a value A returns x, a value B throws, and an absent key
     * returns null.
     */
    private static String readMappedValue(Properties properties, String key, Map<String, String> fallbacks) {
        if (properties.containsKey(key)) {
            String environment = properties.getProperty(key);
            if (!fallbacks.containsKey(environment)) {
                throw new ApptimizeException2(decodedStrings[67] + key + decodedStrings[66] + environment);
            }

            return fallbacks.get(environment);
        }

        return null;
    }

    /**
     * Returns null unless readEnvironment yields a value, and that call may itself throw.
     */
    public static Long readTimeoutMillis(Properties properties) {
        if (readEnvironment(properties) == null) {
            return null;
        }

        // Long.parseLong does not trim, so untrimmed input such as " 5000" fails unless
        // validateProperties ran first.
        String timeoutString = properties.getProperty(decodedStrings[20]);

        if (timeoutString != null) {
            try {
                Long timeoutMillis = Long.parseLong(timeoutString);
                if (timeoutMillis == null) {
                    return null;
                }
                // Values below 3000 are raised with a warning: "1500" becomes 3000, "5000" stays
                // 5000, and text such as "5s" throws ApptimizeException2.
                if (timeoutMillis < 3000) {
                    timeoutMillis = 3000L;
                    ApptimizeLogger.warningTagged(logTag, decodedStrings[22]);
                }
                return timeoutMillis;
            } catch (NumberFormatException e) {
                throw new ApptimizeException2(decodedStrings[21]);
            }
        }

        return null;
    }

    /**
     * Follows the same rules as readTimeoutMillis, under its own key, with the same 3000 floor.
     */
    public static Long readIntervalMillis(Properties properties) {
        if (readEnvironment(properties) == null) {
            return null;
        }

        String intervalString = properties.getProperty(decodedStrings[2]);

        if (intervalString != null) {
            try {
                Long intervalMillis = Long.parseLong(intervalString);
                if (intervalMillis == null) {
                    return null;
                }
                if (intervalMillis < 3000) {
                    intervalMillis = 3000L;
                    ApptimizeLogger.warningTagged(logTag, decodedStrings[1]);
                }
                return intervalMillis;
            } catch (NumberFormatException e) {
                throw new ApptimizeException2(decodedStrings[0]);
            }
        }

        return null;
    }

    public static Boolean readEnabled(Properties properties) {
        String enabledString = properties.getProperty(decodedStrings[3]);

        if (enabledString != null) {
            // Boolean.valueOf is true only for "true" in any case, and any other text is false; an
            // absent key yields null, so callers can tell an unset value from false.
            return Boolean.valueOf(enabledString);
        }

        return null;
    }

    /**
     * Returns the raw value, or null when the key is absent.
     */
    public static String readBaseUrl(Properties properties) {
        return properties.getProperty(decodedStrings[23]);
    }

    public static boolean readDebugMode(Properties properties) {
        String debugString = properties.getProperty(decodedStrings[24]);

        if (debugString != null) {
            // An absent key counts as false, unlike readEnabled.
            return Boolean.valueOf(debugString);
        }

        return false;
    }

    public static boolean readOfflineMode(Properties properties) {
        String offlineString = properties.getProperty(decodedStrings[19]);

        if (offlineString != null) {
            // Parsed the same way as readDebugMode, with absent meaning false.
            return Boolean.valueOf(offlineString);
        }

        return false;
    }

    public void flushEvents() {
        // Flushes the event store's queue before the state store's queue.
        eventStore.getQueue().flush();
        stateStore.getQueue().flush();
    }

    public Context getContext() {
        return appContext;
    }

    public String getAppKey() {
        return apiKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Reports failure by returning a RuntimeException for the caller to rethrow instead of
     * throwing it; null means the method ran, or baseline ran in its place. getMethod finds only
     * public no-argument methods, inherited ones included.
     */
    public static RuntimeException invokeTest(ApptimizeTest test, TestMethodSpec methodSpec, String testName, Connection connection)
    {
        boolean traceMode;

        traceMode = Config.debugFlag;

        String methodName = decodedStrings[28];

        try
        {
            // A null spec selects the default method name.
            methodName = methodSpec != null ? methodSpec.getMethodName() : decodedStrings[28];
            String aliasMethodName = null;
            Method testMethod = null;
            try
            {
                testMethod = test.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e1)
            {
                // The name reported when no method is found
                String reportedMethodName = methodName;
                // After a failed lookup, one alternate name is formed by substring replacement; in
                // the second form, that alternate is also the name used in the error message.
                if (methodName.contains(decodedStrings[37]))
                {
                    aliasMethodName = methodName.replace(decodedStrings[44], decodedStrings[41]);
                }
                else if (methodName.contains(decodedStrings[56]))
                {
                    aliasMethodName = methodName.replace(decodedStrings[39], decodedStrings[36]);
                    reportedMethodName = aliasMethodName;
                }

                if (null != aliasMethodName)
                {
                    try
                    {
                        testMethod = test.getClass().getMethod(aliasMethodName);
                        methodName = aliasMethodName;
                    }
                    catch (NoSuchMethodException e2)
                    {
                        testMethod = null;
                    }
                }

                // When neither name resolves, baseline runs instead and null is returned; a
                // RuntimeException thrown by baseline reaches the outer catch and is returned.
                if (null == testMethod)
                {
                    ApptimizeLogger.errorTagged(logTag, decodedStrings[51] + reportedMethodName + decodedStrings[43] + testName + decodedStrings[30]);
                    // Reassigned so that the outer catch logs this name if baseline throws.
                    methodName = decodedStrings[33];
                    test.baseline();
                    return null;
                }
            }

            if (methodSpec != null)
            {
                ApptimizeLogger.infoTagged(logTag, decodedStrings[47] + testName + decodedStrings[38] + methodName + decodedStrings[57]);
            }

            // Any declared exception type that is not a RuntimeException subtype sends the call to
            // baseline; in trace mode, only the first declared type is checked.
            for (Class<?> exceptionType : testMethod.getExceptionTypes())
            {
                if (!RuntimeException.class.isAssignableFrom(exceptionType))
                {
                    ApptimizeLogger.errorTagged(logTag, decodedStrings[58] + methodName + decodedStrings[49] + testName + decodedStrings[31]);
                    methodName = decodedStrings[42];
                    test.baseline();
                    return null;
                }

                if (traceMode)
                {
                    break;
                }
            }

            // Activation needs both a spec and a connection; its key is built from the test name,
            // and it happens before the method runs.
            if (methodSpec != null && connection != null)
            {
                String valueKey = Debug.buildKey(decodedStrings[35], null, testName);
                connection.activateExperimentByName(valueKey);
            }

            try
            {
                testMethod.invoke(test);
                return null;
            }
            catch (IllegalAccessException e3)
            {
                ApptimizeLogger.errorTaggedThrowable(logTag, decodedStrings[45] + methodName + decodedStrings[40] + testName + decodedStrings[59], e3);
                methodName = decodedStrings[50];
            }
            catch (InvocationTargetException e4)
            {
                // A RuntimeException thrown by the test method is returned to the caller; any
                // other cause is only logged, and null is returned without calling baseline.
                if (e4.getCause() instanceof RuntimeException)
                {
                    ApptimizeLogger.errorTaggedThrowable(logTag, decodedStrings[52] + methodName + decodedStrings[53] + testName + decodedStrings[29], e4);
                    return (RuntimeException) e4.getCause();
                }
                ApptimizeLogger.errorTaggedThrowable(logTag, decodedStrings[54] + methodName + decodedStrings[48] + testName + decodedStrings[32], e4);
                return null;
            }

            test.baseline();
            return null;
        }
        catch (RuntimeException e5)
        {
            ApptimizeLogger.errorTaggedThrowable(logTag, decodedStrings[46] + methodName + decodedStrings[55] + testName + decodedStrings[34], e5);
            return e5;
        }
    }

    /**
     * The spec comes from the experiment stored under a key built from testKey; a missing value or
     * a non-spec value leaves the spec null, so invokeTest uses the default method.
     */
    public RuntimeException runTestByName(String testKey, ApptimizeTest test) {
        TestMethodSpec methodSpec = null;

        try {
            String valueKey = Debug.buildKey(decodedStrings[63], null, testKey);

            ExperimentValue testValue = experimentManager.getExperiment(valueKey);
            if (testValue == null) {
                ApptimizeLogger.debugTagged(logTag, decodedStrings[62] + testKey + decodedStrings[61]);
                if (Config.debugFlag) {
                    ApptimizeLogger.infoTagged(logTag, decodedStrings[65] + testKey + decodedStrings[60]);
                }
            } else if (testValue instanceof TestMethodSpec) {
                methodSpec = (TestMethodSpec)testValue;
            } else {
                ApptimizeLogger.infoTagged(logTag, decodedStrings[65] + testKey + decodedStrings[60]);
                // fall through and call test
            }
        } catch (Exception e) {
            ApptimizeLogger.infoThrowable(logTag, decodedStrings[64], e);
            try {
                test.baseline();
            } catch (RuntimeException r) {
                return r;
            }
            return null;
        }

        return invokeTest(test, methodSpec, testKey, experimentManager);
    }

    public RuntimeException runTestWithArgs(ApptimizeTest test, String testName, String baseline) {
        // Always supplies a spec, so invokeTest logs the chosen method and activates the test key;
        // testName also serves as the name used in logs and in the activation key.
        return invokeTest(test, new TestMethodSpec(testName, baseline, false, null, null), testName, experimentManager);
    }

    /**
     * Arrays of length zero or of two or more come back unchanged; only a one-character array has
     * its character XORed with 'B', and the loop body runs once.
     */
    private static char[] toCharArrayXor(String input) {
        char[] chars = input.toCharArray();
        int length;
        // Only input of a single character is masked here
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 'B';
        return chars;
    }

    /**
     * XORs each character in place with a five-character key chosen by index mod 5, so index 5
     * reuses the key of index 0; applying it twice restores the input, and interning makes equal
     * results share one instance.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int index = 0;
        // Each character is masked with a five-character key
        while (index < length) {
            switch (index % 5) {
                case 0:
                    chars[index] = (char) (chars[index] ^ 'R');
                    break;
                case 1:
                    chars[index] = (char) (chars[index] ^ '`');
                    break;
                case 2:
                    chars[index] = (char) (chars[index] ^ '3');
                    break;
                case 3:
                    chars[index] = (char) (chars[index] ^ 'U');
                    break;
                default:
                    chars[index] = (char) (chars[index] ^ 'B');
                    break;
            }
            index++;
        }
        return new String(chars).intern();
    }
}
