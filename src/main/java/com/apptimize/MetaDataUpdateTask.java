/*
 * Runnable that, once the session is ready, waits up to a bounded timeout for the shared ready
 * latch and logs the outcome. A configured timeout above 5000 ms or not positive is reset to 5000
 * ms; with no timeout configured it does not wait at all. If the latch has not reached zero after
 * the wait, the reason's message is logged as a warning. When the session is not ready, it only
 * logs, and only if a timeout is configured and the latch is still open.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
final class MetaDataUpdateTask implements Runnable {

    /**
     * Log texts are chosen by index in run(), and each one is decoded once when the class loads.
     */
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    final ApptimizeOptions options;
    final ExecutionMode reason;

    /*package*/ MetaDataUpdateTask(final ApptimizeOptions options, final ExecutionMode reason) {
        this.options = options;
        this.reason = reason;
    }

    // Reverses the XOR masking applied to the embedded strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The wait happens only when the session reports ready; the else branch never waits.
        if (Apptimize.instance.getSession().isReady()) {
            try {
                Long updateMetaDataTimeout = options.getUpdateMetaDataTimeout();
                if(updateMetaDataTimeout != null) {
                    // For example, 8000 and 0 both become 5000, while 3000 is kept.
                    if (updateMetaDataTimeout > 5000L || updateMetaDataTimeout <= 0L) {
                        ApptimizeLogger.infoTagged(Apptimize.logTag, messages[4] + updateMetaDataTimeout + messages[1] + 5000L);
                        updateMetaDataTimeout = 5000L;
                    }

                    ApptimizeLogger.debug(Apptimize.logTag, messages[3] + updateMetaDataTimeout + messages[2] + System.currentTimeMillis());

                    // Returns early once the latch count reaches zero; otherwise blocks for the
                    // full timeout. Its boolean result is not used because the count is checked
                    // again below.
                    Apptimize.readyLatch.await(updateMetaDataTimeout, TimeUnit.MILLISECONDS);

                    ApptimizeLogger.debug(Apptimize.logTag, messages[5] + System.currentTimeMillis());
                }
                else {
                    ApptimizeLogger.debug(Apptimize.logTag, messages[7]);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so code further up the thread
                // can still see it. Execution then goes on to the latch check.
                Thread.currentThread().interrupt();
                ApptimizeLogger.warningTaggedThrowable(Apptimize.logTag, messages[6], e);
            }

            // Reached after a timeout, an interrupt, or when no timeout is set, so any of these
            // can lead to the warning.
            if (Apptimize.readyLatch.getCount() > 0) {
                ApptimizeLogger.warningTagged(Apptimize.logTag, reason.getMessage());
            }

        }
        else {
            // Reads the timeout option again, because the value read above exists only in the
            // ready branch.
            if(options.getUpdateMetaDataTimeout() != null && Apptimize.readyLatch.getCount() > 0) {
                ApptimizeLogger.verboseTagged(Apptimize.logTag, messages[0]);
            }
        }
    }
}
