/*
 * Runs a named test while holding the shared Apptimize lock and returns the RuntimeException that
 * the run yields, by one of four paths. If the SDK state's verbose log call returns true, or no
 * SDK exists, the test is invoked directly through ApptimizeConfig with null arguments. In forced
 * mode with an SDK, a stored override for the test name selects runTestWithArgs, and with no
 * override it falls back to direct invocation after an info log. Otherwise the execution mode is
 * set to RUN_TEST before the SDK runs the test by name.
 */
package com.apptimize;

final class TestFailureSupplier implements Supplier<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;
    TestFailureSupplier(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException getValue() {
        synchronized (Apptimize.lock) {
            if (Apptimize.sdkState != null && Apptimize.sdkState.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[2])) {
                return ApptimizeConfig.invokeTest(test, null, testName, null);
            } else if (Apptimize.forced && Apptimize.sdk != null) {
                if (Apptimize.testOverrides.get(testName) == null) {
                    // The info text is the decoded message followed directly by the test name.
                    ApptimizeLogger.info(Apptimize.logTag, messages[0] + testName);

                    return ApptimizeConfig.invokeTest(test, null, testName, null);
                }
                // The override is looked up a second time and cast to String, so a stored value of
                // another type throws ClassCastException.
                return Apptimize.sdk.runTestWithArgs(test, testName, (String) Apptimize.testOverrides.get(testName));
            } else if (Apptimize.sdk == null) {
                ApptimizeLogger.warningTagged(Apptimize.logTag, messages[1]);
                return ApptimizeConfig.invokeTest(test, null, testName, null);
            } else {
                // The mode is changed while the lock is still held, before runTestByName starts.
                Apptimize.setExecutionMode(options, ExecutionMode.RUN_TEST);
                return Apptimize.sdk.runTestByName(testName, test);
            }
        }
    }
    private static final String[] messages;
    // Decodes the messages with a repeating five-value XOR key.
    static {
        String[] encoded = {"", "", ""};
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles through 52, 109, 121, 117 and 126; for example, index 7 gives 7 %
                // 5 = 2, so key 121.
                switch (i % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
    }
}
