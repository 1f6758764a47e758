/*
 * Static helpers that gather facts about the running Android app and device: a stored preference
 * value, a cached check of the app's signing certificates against a required set of subject name
 * parts, a platform property string, process and component names from the package manager, and
 * descriptive device strings. Most package lookups target the app's own package; when it is not
 * found they log and return a fallback. Two results are cached in static fields after they are
 * first computed, so later calls return that first answer. All string constants are built once, in
 * the static initializer, into a table read by index.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEnvironmentUtils {

    /**
     * Tag passed to the logging calls in this class; it is the class's simple name.
     */
    public static final String logTag = AppEnvironmentUtils.class.getSimpleName();

    /**
     * Reads the value under the key at entry 17 from the preference store. Only when that read
     * gives null does it start a load with a StoredValueLoader that shares the same
     * AtomicReference. The value returned is whatever that reference holds once load returns, and
     * it is null if the loader has not set it by then.
     */
    public static String getStoredValue(final Context context, Config config) {
        final Context applicationContext = context.getApplicationContext();
        // The AtomicReference is a holder the loader object can write into, since a local variable
        // cannot be reassigned from inside another object.
        final AtomicReference<String> initialValue = new AtomicReference<String>(null);
        final String keyName = $(17);

        initialValue.set(PreferenceStore.getInstance().getString(applicationContext, keyName, null));
        if (initialValue.get() == null) {
            PreferenceStore.getInstance().load(applicationContext, new StoredValueLoader(initialValue));
        }
        return initialValue.get();
    }

    /**
     * myLooper returns null on a thread that has no Looper, so such threads give false.
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Null until the first isTrustedBuild call. After that it holds that call's result for the
     * life of the process, and later calls return it without looking at their own context or
     * config.
     */
    private static Boolean signatureCheckResult = null;

    /**
     * Synchronized on the class so that concurrent first calls run checkSignature only once and
     * share its result.
     */
    public synchronized static boolean isTrustedBuild(Context context, Config config) {
        if (signatureCheckResult == null) {
            signatureCheckResult = AppEnvironmentUtils.checkSignature(context, config);
        }
        return signatureCheckResult;
    }

    /**
     * A certificate matches only if its comma-split subject name contains all three of these
     * strings, taken from table entries 43 to 45.
     */
    private static final Set<String> requiredSubjectChars;
    /**
     * Debuggable apps return true at once. Otherwise each signing certificate of the package is
     * parsed with a factory of the type at entry 14, and the first one whose subject holds every
     * required part gives true. Failing to get the package info or the factory returns false. A
     * certificate that fails to parse is logged and skipped, and false is returned when none
     * match.
     */
    private static boolean checkSignature(final Context context, Config config) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.warningTaggedThrowable(logTag, AppEnvironmentUtils.stringTable[13], e);
            return false;
        }
        CertificateFactory f;
        try {
            f = CertificateFactory.getInstance(AppEnvironmentUtils.stringTable[14]);
        } catch (CertificateException e) {
            ApptimizeLogger.warningTaggedThrowable(logTag,
                AppEnvironmentUtils.stringTable[16], e);
            return false;
        }
        for (Signature sig : packageInfo.signatures) {
            try {
                final X509Certificate cert = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                // For example, a subject name "CN=A,O=B,C=US" splits into "CN=A", "O=B" and
                // "C=US". Each required string must equal one whole entry, and order does not
                // matter.
                final HashSet<String> subjectChars = new HashSet<String>(Arrays.asList(cert.getSubjectX500Principal().getName().split(",")));
                if (subjectChars.containsAll(requiredSubjectChars)) {
                    return true;
                }

                // A mismatching certificate is reported as a diagnostic only when the package's
                // application info is flagged debuggable and a config is given.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && null != config) {
                    config.getDiagnostics().reportWithDetails(DiagnosticEvent.CERTIFICATE_MISMATCH, new CertificateDetails(cert));
                }
            } catch (CertificateException e) {
                ApptimizeLogger.warningThrowable(logTag, AppEnvironmentUtils.stringTable[15], e);
            }
        }

        return false;
    }

    /**
     * When no device name is set, the result is the build model, a space, and the first six
     * characters of appKey. For example, model "Pixel 7" with key "abcdef123" gives "Pixel 7
     * abcdef". A key shorter than six characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String resolveDeviceName(ApptimizeOptions options, String appKey) {
        return options.getDeviceName() != null
                ? options.getDeviceName()
                : android.os.Build.MODEL + " " + appKey.substring(0,6);
    }

    /**
     * Builds a flat JSON object whose five keys come from the string table. The values are two
     * fixed table values, the OS release, the hasLinkedHW flag and getVersionName's result. A null
     * version name leaves its key out, because JSONObject.put with a null value removes the key.
     */
    public static JSONObject buildInfoJson(Context context, boolean hasLinkedHW) throws JSONException {
        final JSONObject jsonInfo = new JSONObject();

        jsonInfo.put($(33), $(31));
        jsonInfo.put($(32), $(30));
        jsonInfo.put($(29), android.os.Build.VERSION.RELEASE);
        jsonInfo.put($(27), hasLinkedHW);
        jsonInfo.put($(28), getVersionName(context));
        return jsonInfo;
    }

    // Reads a Java system property, falling back to a default value
    public static String getSystemProperty() {
        // System.getProperty throws IllegalArgumentException when the key is empty. The catch then
        // returns the same default as an unset property.
        try {
            return System.getProperty($(1), $(2));
        } catch (IllegalArgumentException e) {
            return $(2);
        }
    }

	/**
	 * Once this is non-null, getPlatformProperty returns it directly, so every platform check sees
	 * the value from the first successful lookup.
	 */
	private static String cachedPlatformValue = null;
    /**
     * Tries three sources in order and caches the first usable result. First a static method named
     * by entry 41, taking one String, on the class named by entry 35. Then the first output line
     * of the command at entry 37. Last, getSystemProperty. A reflection failure is logged and
     * falls through to the next source.
     */
    public static String getPlatformProperty(Config config) {
        if (null != cachedPlatformValue) {
			return cachedPlatformValue;
		}
        final String PLATFORM_METHOD_NAME = $(41);
        try {
            final String PLATFORM_CLASS_NAME = $(35);
            final Class clazz = Class.forName(PLATFORM_CLASS_NAME);
            final Method method = clazz.getMethod(PLATFORM_METHOD_NAME, String.class);
            // Invoking with a null receiver works only for a static method. A null result is
            // returned as it is and nothing is cached, so a later call repeats the lookup.
            cachedPlatformValue = (String) method.invoke(null, $(39));
            return cachedPlatformValue;
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.infoThrowable(logTag,
                $(36),
                    e);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.infoThrowable(logTag,
                $(42),
                    e);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorThrowable(logTag,
                $(38),
                    e);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorThrowable(logTag,
                $(40),
                    e);
        }

        // Reflective access failed, read the first line printed by an external command instead
        try {
            // Given one string, exec splits it on whitespace into a command and its arguments. It
            // throws IllegalArgumentException for an empty command, which the outer catch handles.
            final Process proc = Runtime.getRuntime().exec($(37));
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                // Only the first line is kept. readLine gives null when the process prints
                // nothing, and then control goes on to the system property.
                cachedPlatformValue = reader.readLine();
            } finally {
                // The process is asked to end even when reading threw.
                proc.destroy();
            }
            if (cachedPlatformValue != null) {
                return cachedPlatformValue;
            }
        } catch (IOException | IllegalArgumentException e) {
            ApptimizeLogger.errorThrowable(logTag, $(34), e);
        }
        // This is reached only when both earlier sources failed or gave null. The fallback string
        // is then cached, so later calls return it without reporting again. A non-null config is
        // required here.
        config.getDiagnostics().report(DiagnosticEvent.PLATFORM_PROPERTY_UNAVAILABLE);
        cachedPlatformValue = getSystemProperty();
        return cachedPlatformValue;
    }

    /**
     * True only when the property starts with entry 18, is not exactly entry 19, and
     * isGenericPlatform is false. After the first lookup, each getPlatformProperty call is just a
     * cache read.
     */
    public static boolean isRestrictedPlatform(Config config) {
        final String platformProperty = getPlatformProperty(config);
        if (!platformProperty.startsWith($(18)) || platformProperty.equals($(19))) {
            return false;
        }
        if (isGenericPlatform(config)) {
            return false;
        }
        return true;
    }

    public static boolean isGenericPlatform(Config config) {
        final String platformProperty = getPlatformProperty(config);
        // True on an exact match with entry 20 or a prefix match with entry 21.
        return platformProperty.equals($(20)) || platformProperty.startsWith($(21));
    }

    public static boolean isPlatformVariant(Config config) {
        // A suffix test against entry 8.
        if (getPlatformProperty(config).endsWith($(8))) {
            return true;
        }
        return false;
    }

    public static boolean isPlatformExact(Config config) {
        // An exact match against entry 9.
        if (getPlatformProperty(config).equals($(9))) {
            return true;
        }
        return false;
    }

    public static DeviceInfo buildHwInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        // The signature starts empty, so runVerificationTask rejects this object at its length
        // check unless the collector sets a longer signature.
        deviceInfo.signature = "";
        // Below Ice Cream Sandwich nothing more is gathered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return deviceInfo;
        }
        return DeviceInfoCollector.collect(context, deviceInfo);
    }

    /**
     * A stored true flag under key 24 skips all checks. Otherwise a VerificationTask runs on the
     * background executor while the caller blocks, and its outcome is read from the shared
     * AtomicBoolean. Success stores true under key 26. If either signature check fails, false is
     * returned without running the task.
     */
    public static boolean runVerificationTask(Context context, String launchSignature, DeviceInfo deviceInfo, AppReceiver appreceiver, Config config) {
        if (PreferenceStore.getInstance().getBoolean(context, $(24), false)) {
            ApptimizeLogger.debug(logTag, $(23));
            return true;
        }

        final String signature = deviceInfo.signature;
        // The length check comes first so that substring cannot throw. For example, with the
        // signature "0123456789abcdef" the prefix is "0123456789ab". Then "xyz0123456789ab"
        // passes, while "0123456789abcdef" itself does not.
        if (signature.length() < 12 || !launchSignature.endsWith(signature.substring(0, 12))) {
            return false;
        }
        final AtomicBoolean result = new AtomicBoolean(false);
        final Future task = SchedulerHolder.backgroundExecutor.submit(new VerificationTask(signature, appreceiver, context, config, result));
        try {
            // An interrupt is restored on the thread before it is rethrown wrapped. A failure
            // inside the task is also rethrown wrapped in RuntimeException. Neither case returns
            // false.
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        if (result.get()) {
            PreferenceStore.getInstance().putBoolean(context, $(26), true);
            return true;
        }

        ApptimizeLogger.error(logTag, $(25) + signature);
        return false;
    }

    public static boolean isMainProcess(Context applicationContext) {
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
                    applicationContext.getPackageName(),
                    0);
            // getCurrentProcessName returns an empty string when it finds no name, which makes
            // this false whenever the manifest process name is non-empty.
            return packageInfo.applicationInfo.processName.equals(getCurrentProcessName(applicationContext));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found
            ApptimizeLogger.errorTagged(logTag, $(22));
            return false;
        }
    }

    /**
     * True if any declared activity names a process different from the application's. A package
     * with no activities gives false. A failed package lookup gives true, the opposite of
     * isMainProcess's default.
     */
    public static boolean hasOtherProcessActivities(Context applicationContext) {
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
                    applicationContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                return false;
            }
            for (ActivityInfo activityInfo : packageInfo.activities) {
                if (activityInfo.processName != null && !activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found
            ApptimizeLogger.errorTagged(logTag, $(0));
            return true;
        }
    }

    public static String getCurrentProcessName(Context applicationContext) {
        final ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The name is taken from the running-process entry whose pid equals this process's pid. A
        // null list or no match logs a warning and returns an empty string.
        final List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

		if (null == processInfoList) {
			ApptimizeLogger.warningTagged(logTag, $(10));
			return "";
		}
		
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        ApptimizeLogger.warningTagged(logTag, $(11));
        return "";
    }

    /**
     * Returns the process name of the first declared service whose name equals serviceName
     * exactly, so the caller must pass the fully qualified class name as ServiceInfo stores it. No
     * match, or a failed package lookup, gives an empty string.
     */
    public static String getServiceProcessName(Context applicationContext, String serviceName) {
        // The process name is read from the package manager's service entries
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
                    applicationContext.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo serviceInfo : packageInfo.services) {
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                }
            }
            ApptimizeLogger.warningTagged(logTag, $(6) + serviceName + $(5));
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found
            ApptimizeLogger.errorTagged(logTag, $(7));
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            // versionName can be null when the manifest sets none. Entry 4 is returned only when
            // the package itself is not found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorThrowable(logTag, $(3), e);
            return $(4);
        }
    }

    /**
     * Only the manufacturer's first letter is capitalized. For example, "samsung" with model
     * "SM-G991B" gives "Samsung SM-G991B". An empty manufacturer string makes charAt throw.
     */
    public static String getDeviceManufacturerModel() {
        String manufacturer = Build.MANUFACTURER;

        char first = manufacturer.charAt(0);
        if (Character.isLowerCase(first)) {
            manufacturer = Character.toUpperCase(first) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        // The API level as a decimal string, so level 33 gives "33".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Gives package code the same key that getStoredValue reads.
     */
    static String storedValueKey() {
        return $(17);
    }

    /**
     * An index outside 0 to 45 throws ArrayIndexOutOfBoundsException.
     */
    private static String $(int i) {
		return stringTable[i];
	}

	/**
	 * Filled once by the static initializer below, before any static method can run.
	 */
	private static final String[] stringTable=new String[46];
	static {
		final String[] encodedStrings = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", ""
		};
		for (int stringIndex = 0; stringIndex < encodedStrings.length; stringIndex++) {
			final char[] buffer = encodedStrings[stringIndex].toCharArray();
			int index1 = 0;
			while (index1 < buffer.length) {
				// Each character is XORed with one of five keys chosen by its position modulo 5.
				// For example, positions 0, 5 and 10 use 'C', and position 1 uses 'W'. Running the
				// same loop again restores the input.
				switch (index1 % 5) {
					case 0: buffer[index1] = (char)(buffer[index1] ^ 'C'); break;
					case 1: buffer[index1] = (char)(buffer[index1] ^ 'W'); break;
					case 2: buffer[index1] = (char)(buffer[index1] ^ 27); break;
					case 3: buffer[index1] = (char)(buffer[index1] ^ 36); break;
					case 4: buffer[index1] = (char)(buffer[index1] ^ 13); break;
				}
				++index1;
			}
			// intern makes equal strings share one instance.
			stringTable[stringIndex] = new String(buffer).intern();
		}
		// This must come after the loop because it reads entries 43 to 45, which would still be
		// null any earlier.
		requiredSubjectChars =
			new HashSet<String>(Arrays.asList(AppEnvironmentUtils.stringTable[44], AppEnvironmentUtils.stringTable[45], AppEnvironmentUtils.stringTable[43]));
	}

    public static boolean isExplicitlyEnabled(Activity subject) {
        // A null activity counts as not enabled. isAnnotationPresent also sees annotations from
        // superclasses, but only when the annotation type is marked @Inherited.
        if (subject == null) {
            return false;
        }
        return subject.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }
}
