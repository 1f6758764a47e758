/*
 * Wraps a completion callback so that running it first writes one debug line under the sync
 * manager's log tag and then runs the callback on the same thread. The debug text is decoded once,
 * when the class loads.
 */
package com.apptimize;

class CompletionCallbackRunnable implements Runnable {
    private static final String  message;
    final         Runnable       completionCallback;
    final         ExperimentSyncManager experimentSyncManager;

    CompletionCallbackRunnable(ExperimentSyncManager experimentSyncManager, Runnable completionCallback) {
        this.experimentSyncManager = experimentSyncManager;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        ApptimizeLogger.debug(ExperimentSyncManager.logTag, message);
        // The callback is not null-checked, so a null callback throws NullPointerException here,
        // after the log line.
        completionCallback.run();
    }

    // Decodes the message with a repeating five-value XOR key.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through 20, 99, 106, 67 and 85; for example, index 6 gives 6 % 5 = 1,
            // so key 99.
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        message = new String(chars).intern();
    }
}
