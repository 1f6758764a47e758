/*
 * Tracks one named event on the SDK while holding the global Apptimize lock. It logs a warning and
 * returns when the SDK is not set up or the event name is null.
 */
package com.apptimize;

/**
 * Tracks an event by name.
 */
final class EventTrackingTask implements Runnable {
    final String eventName;

    EventTrackingTask(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        // The checks and the trackEvent call all run under Apptimize.lock as a single step.
        synchronized (Apptimize.lock) {
            // With a null sdkState the log call is skipped. Otherwise tracking goes ahead only
            // when the verbose log call returns false.
            if ((Apptimize.sdkState==null) || !Apptimize.sdkState.log(ApptimizeOptions.LogLevel.VERBOSE,Apptimize.logTag, logStrings[2])) {
                if (Apptimize.sdk == null) {
                    // insufficient initialization was done prior to calling this function
                    ApptimizeLogger.warningTagged(Apptimize.logTag, logStrings[0]);
                    return;
                }
                if (eventName == null) { // a null event name
                    ApptimizeLogger.warningTagged(Apptimize.logTag, logStrings[1]);
                    return;
                }
                Apptimize.sdk.trackEvent(eventName);
            }
        }
    }

    private static final String[] logStrings;

    // decodes the obfuscated log strings
    static {
        // Three messages, two warnings and the verbose log line. Each character is XORed with a
        // value chosen by its index mod 5, and the result is interned.
        String[] decorationStrs = new String[3];
        decorationStrs[0] = "";
        decorationStrs[1] = "";
        decorationStrs[2] = "";
        for(int i = 0; i < decorationStrs.length; i++) {
            char[] chars = decorationStrs[i].toCharArray();
            for(int j = 0; j < chars.length; j++) {
                switch(j % 5) {
                    case 0: chars[j] ^= 50; break;
                    case 1: chars[j] ^= 115; break;
                    case 2: chars[j] ^= 118; break;
                    case 3: chars[j] ^= 67; break;
                    case 4: chars[j] ^= 44; break;
                }
            }
            decorationStrs[i] = new String(chars).intern();
        }
        logStrings = decorationStrs;
    }
}
