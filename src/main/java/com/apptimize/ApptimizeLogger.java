/*
 * Static logging facade whose public methods differ only in the level, the includeTag flag and the
 * isUntracked flag they pass to log or logWithThrowable. Both helpers follow the same order. When
 * DebugFlags.enabled is false, calls without includeTag return at once, and the rest have the
 * caller's tag replaced by an entry of logPrefixes. Calls that are not untracked then go to
 * ThreadHelper.record. Last, the message is written to android.util.Log unless debug is off and
 * the shared logLevel filters it out. The throwable helper may first shrink the throwable with
 * trimThrowable, so the recorder and Log both get the shrunken copy.
 */
package com.apptimize;

import android.util.Log;

public class ApptimizeLogger {
    /**
     * Shared filter read only when DebugFlags.enabled is false: a level whose ordinal is lower
     * than this one's is skipped by Log, but it is still recorded. The comparison uses enum
     * ordinals, so it depends on the declaration order in ApptimizeOptions.LogLevel.
     */
    private static ApptimizeOptions.LogLevel logLevel = ApptimizeOptions.LogLevel.VERBOSE;

    public static boolean logFlag;
    public static boolean traceFlag;
    public static boolean traceEnabled;
    public static boolean enabled;
    public static boolean toggleFlag;

    /**
     * Affects every later call on every thread; while DebugFlags.enabled is true the filter is
     * bypassed, so the setting has no visible effect.
     */
    public static void setLogLevel(ApptimizeOptions.LogLevel logLevel) {
        ApptimizeLogger.logLevel = logLevel;
    }

    // Copies the throwable and its causes, keeping only the top stack frame of each.
    private static Throwable trimThrowable(Throwable t) {
        if (t == null) {
            return null;
        }

        // Recurses down the cause chain first so each copy can be built with its already-trimmed
        // cause. Example: a chain of three throwables with 20 frames each becomes three new
        // Throwables with one frame each.
        final Throwable cause = trimThrowable(t.getCause());
        final Throwable result;
        // The copy is a plain Throwable, so the original exception class is not kept; only the
        // message and the first frame survive.
        result = new Throwable(t.getMessage(), cause);
        // Guards the [0] index below: a throwable with no frames gets an empty array instead of an
        // ArrayIndexOutOfBoundsException.
        if (t.getStackTrace().length == 0) {
            result.setStackTrace(new StackTraceElement[0]);
        } else {
            result.setStackTrace(new StackTraceElement[] { t.getStackTrace()[0] });
        }
        return result;
    }

    /**
     * Twelve entries, used by index. Entries 10 and 0 replace the tag outside debug mode, in log
     * and in logWithThrowable respectively. Entries 6, 9, 7, 11 and 8 prefix plain messages for
     * VERBOSE, DEBUG, INFO, WARNING and ERROR. Entries 5, 2, 1, 3 and 4 do the same for messages
     * that carry a throwable. Reordering the array changes which text each level gets.
     */
    private final static String[] logPrefixes = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString("")
    };

    // Reverses the XOR scrambling of the embedded strings.
    private static String decodeString(String encoded) {
        // Works on a copy of the chars, so the argument is left unchanged; an empty input yields
        // an empty result without entering the loop.
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key cycles through five values by position, so index 7 uses 7 % 5 = 2, key 111.
            // Because XOR is its own inverse, applying the same key twice restores a char.
            switch (i % 5) {
            case 0:
                key = 40;
                break;
            case 1:
                key = 27;
                break;
            case 2:
                key = 111;
                break;
            case 3:
                key = 120;
                break;
            default:
                key = 10;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // intern() makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /******************************
     *** Tracked logging methods ***
     ******************************/

    // Logged only in debug mode; recorded.

    public static void debug(String tag, String message) {
        // With includeTag false, log returns before recording when debug mode is off, so outside
        // debug mode these calls are neither recorded nor printed.
        log(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message);
    }

    public static void debugThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, false, tag, message, throwable);
    }

    public static void error(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message);
    }

    public static void errorThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, false, tag, message, throwable);
    }

    public static void info(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, false, false, tag, message);
    }

    public static void infoThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, false, tag, message, throwable);
    }

    public static void verbose(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE, false, false, tag, message);
    }

    public static void warning(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message);
    }

    public static void warningThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, false, tag, message, throwable);
    }

    /********************************
     *** Tagged logging methods ***
     ********************************/

    // Outside debug mode these are logged under a fixed tag; recorded.

    public static void debugTagged(String tag, String message) {
        // The caller's tag only survives in debug mode; otherwise log overwrites it with
        // logPrefixes[10], so callers cannot rely on their tag appearing.
        log(ApptimizeOptions.LogLevel.DEBUG, true, false, tag, message);
    }

    public static void errorTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message);
    }

    public static void errorTaggedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, false, tag, message, throwable);
    }

    public static void infoTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, true, false, tag, message);
    }

    public static void infoTaggedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, true, false, tag, message, throwable);
    }

    public static void verboseTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, false, tag, message);
    }

    public static void warningTagged(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message);
    }

    public static void warningTaggedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, false, tag, message, throwable);
    }

    /**********************************
     *** Untracked logging methods ***
     **********************************/

    // Logged only in debug mode; not recorded.

    public static void debugUntracked(String tag, String message) {
        // isUntracked true skips only ThreadHelper.record; the debug-mode gate and the level
        // filter still apply as for tracked calls.
        log(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message);
    }

    public static void debugUntrackedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.DEBUG, false, true, tag, message, throwable);
    }

    public static void errorUntracked(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message);
    }

    public static void errorUntrackedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, false, true, tag, message, throwable);
    }

    public static void infoUntracked(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, false, true, tag, message);
    }

    public static void infoUntrackedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.INFO, false, true, tag, message, throwable);
    }

    public static void warningUntracked(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message);
    }

    public static void warningUntrackedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, false, true, tag, message, throwable);
    }

    /*********************************************
     *** Tagged and untracked logging methods ***
     *********************************************/

    // Outside debug mode these are logged under a fixed tag; not recorded.

    public static void debugTaggedUntracked(String tag, String message) {
        // The only combination that prints outside debug mode without reaching
        // ThreadHelper.record.
        log(ApptimizeOptions.LogLevel.DEBUG, true, true, tag, message);
    }

    public static void errorTaggedUntracked(String tag, String message) {
        log(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message);
    }

    public static void errorTaggedUntrackedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.ERROR, true, true, tag, message, throwable);
    }

    public static void infoTaggedUntracked(String tag, String message) {
        log(ApptimizeOptions.LogLevel.INFO, true, true, tag, message);
    }

    public static void verboseTaggedUntracked(String tag, String message) {
        log(ApptimizeOptions.LogLevel.VERBOSE, true, true, tag, message);
    }

    public static void warningTaggedUntracked(String tag, String message) {
        log(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message);
    }

    public static void warningTaggedUntrackedThrowable(String tag, String message, Throwable throwable) {
        logWithThrowable(ApptimizeOptions.LogLevel.WARNING, true, true, tag, message, throwable);
    }

    /**********************************
     *** Log helper methods ***
     **********************************/
    private static void log(final ApptimizeOptions.LogLevel level, final boolean includeTag, final boolean isUntracked, String tag, String message) {
        // This check must come first: it decides both whether anything happens at all and which
        // tag the recorder and Log receive.
        if (!DebugFlags.enabled) {
            if (!includeTag) {
                return;
            }
            tag = logPrefixes[10];
        }

        // Recording comes before the level filter, so a message that logLevel suppresses from Log
        // is still passed to ThreadHelper.record, with a null throwable.
        if (!isUntracked) {
            ThreadHelper.record(level.getTag(), tag, message, null);
        }

        // Prints when debug mode is on, or when logLevel.ordinal() <= level.ordinal(). Example:
        // with debug off, logLevel ordinal 2 and a call at ordinal 1, the message is recorded but
        // not printed.
        if (!(!DebugFlags.enabled && ApptimizeLogger.logLevel.ordinal() > level.ordinal())) {
            // Each level has its own prefix entry; a level not listed in the switch would be
            // recorded but never printed.
            switch (level) {
            case VERBOSE:
                Log.v(tag, logPrefixes[6] + message);
                break;
            case DEBUG:
                Log.d(tag, logPrefixes[9] + message);
                break;
            case INFO:
                Log.i(tag, logPrefixes[7] + message);
                break;
            case WARNING:
                Log.w(tag, logPrefixes[11] + message);
                break;
            case ERROR:
                Log.e(tag, logPrefixes[8] + message);
                break;

            }
        }
    }

    private static void logWithThrowable(final ApptimizeOptions.LogLevel level, final boolean includeTag, final boolean isUntracked, String tag, String message, Throwable throwable) {
        if (!DebugFlags.enabled) {
            if (!includeTag) {
                return;
            }
            // Uses entry 0, not the entry 10 that log uses, so the fixed tag can differ between
            // calls with and without a throwable.
            tag = logPrefixes[0];
        }

        // Trimming happens only outside debug mode and only when NativeLibraryLoader reports it
        // enabled. It runs before record, so the recorder never sees the full trace in that case;
        // a null throwable stays null.
        if (NativeLibraryLoader.isTrimmingEnabled() && !DebugFlags.enabled) {
            throwable = trimThrowable(throwable);
        }

        if (!isUntracked) {
            ThreadHelper.record(level.getTag(), tag, message, throwable);
        }

        // Same filter as in log, written as an early return; the recording above has already
        // happened.
        if (!DebugFlags.enabled && ApptimizeLogger.logLevel.ordinal() > level.ordinal()) {
            return;
        }

        // Prefix indices here are 5, 2, 1, 3 and 4, separate from the ones log uses for the same
        // levels.
        switch (level) {
        case VERBOSE:
            Log.v(tag, logPrefixes[5] + message, throwable);
            break;
        case DEBUG:
            Log.d(tag, logPrefixes[2] + message, throwable);
            break;
        case INFO:
            Log.i(tag, logPrefixes[1] + message, throwable);
            break;
        case WARNING:
            Log.w(tag, logPrefixes[3] + message, throwable);
            break;
        case ERROR:
            Log.e(tag, logPrefixes[4] + message, throwable);
            break;

        }
    }
}
