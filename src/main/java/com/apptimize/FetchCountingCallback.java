/*
 * Records each fetched URL's entries on the fetch manager's owner and counts down a shared
 * counter. When the count reaches zero, it hands the completion runnable to the owner's
 * dispatcher. A failed fetch counts toward completion only under the CONTINUE policy, after a
 * warning is logged. Under any other policy a failure leaves the counter unchanged, so this
 * listener does not enqueue completion for it. The counter is passed in rather than created here,
 * so several listeners can share one batch count.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A `FetchListener` that counts down the remaining fetches and runs the
 * completion callback once all of them are done.
 */
class FetchCountingCallback implements FetchListener
{
    /**
     * Shared across the listeners of one batch; its starting value should equal the number of
     * fetches so the zero check fires at the end.
     */
    final AtomicInteger fetchesRemaining;
    final Runnable completionCallback;
    final FailurePolicy failurePolicy;
    final FetchManager fetchManager;

    private static final String failureMessage = decode("");

    // Strings are stored XOR-encoded and decoded on class load.
    private static String decode(final String encoded)
    {
        // Each character is XORed with a key picked by its index modulo 5, so applying the routine
        // twice restores the input.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    FetchCountingCallback(final FetchManager fetchManager, final AtomicInteger fetchesRemaining,
                          final Runnable completionCallback, final FailurePolicy failurePolicy)
    {
        this.fetchManager = fetchManager;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    @Override
    public void onFetched(final String url, final Set<String> entries)
    {
        this.fetchManager.owner.putAttribute(url, entries);

        // decrementAndGet is atomic, so on a counter that only goes down, only the call that takes
        // it to zero enqueues the completion, even when fetches finish on different threads.
        if (this.fetchesRemaining.decrementAndGet() == 0) {
            this.fetchManager.owner.dispatcher.enqueue(this.completionCallback);
        }
    }

    @Override
    public void onFailure(final String url)
    {
        // Under any other policy a failure neither decrements nor completes.
        if (this.failurePolicy == FailurePolicy.CONTINUE) {
            ApptimizeLogger.warningTagged(ApptimizeSession2.TAG, failureMessage);
            if (this.fetchesRemaining.decrementAndGet() == 0) {
                this.fetchManager.owner.dispatcher.enqueue(this.completionCallback);
            }
        }
    }
}
