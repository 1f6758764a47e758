/*
 * Runs UI work one piece at a time, either on a serial executor or against whichever activity the
 * tracker reports as current. dispatch queues an ActivityCallback in activityTracker, and
 * flushToActivity posts an ActivityDispatchRunnable to that activity's UI thread, where
 * dispatchActivity drains the activity's queued callbacks. runTracked, runSafely and
 * dispatchActivity save runningThread, running and currentActivity, then restore them in finally,
 * so nested calls unwind correctly. A callback dispatched from a thread already inside runSafely
 * or dispatchActivity runs inline instead of being queued.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Single-threaded calling of UI functions.
 */
public class UiDispatcher {
    /**
     * The simple class name is used both as the log tag and as the tag for guarded runs.
     */
    static final String tag = UiDispatcher.class.getSimpleName();

    /**
     * Log and exception messages, decoded once when the class loads and used by index.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * A public static flag read by postToView, dispatch and dispatchActivity. It starts as false.
     */
    public static boolean traced = false;

    /**
     * Work given to post or enqueue runs here, one task at a time, apart from the per-activity
     * callback queue.
     */
    private final SerialExecutor queue;

    /**
     * Holds the current activity and the callbacks waiting for it. It is created with this
     * dispatcher.
     */
    private final ActivityTracker2 activityTracker;

    /**
     * The thread currently inside runTracked, runSafely or dispatchActivity, or null when none is.
     * assertOnThread compares callers against it.
     */
    private Thread runningThread;

    /**
     * True while runnables or callbacks are being run on runningThread.
     */
    private boolean running;

    /**
     * The activity being dispatched to while {@link #dispatchActivity(Activity)} runs.
     */
    private Activity currentActivity;

    public UiDispatcher() {
        runningThread = null;
        activityTracker = new ActivityTracker2(this);
        queue = new SerialExecutor(SchedulerHolder.scheduler);
        running = false;
        currentActivity = null;
    }

    public void onResume(Activity activity) {
        // The activity is set before flushing, so callbacks queued while no activity was available
        // can now be delivered.
        activityTracker.setCurrentActivity(activity);
        flushToActivity();
    }

    public void onPause(Activity activity) {
        // Unlike onResume, this does not flush the queue.
        activityTracker.clearActivity(activity);
    }

    public void postToView(View view, final Runnable runnable) {
        // On the main thread, the wrapped runnable runs at once through runSafely, rather than
        // waiting in the view's message queue.
        if (AppEnvironmentUtils.isOnMainThread()) {
            runSafely(wrapRunnable(runnable));
            if (!traced) {
                return;
            }
        }
        // Off the main thread, the wrapped runnable is posted to the view, so it runs later on
        // that view's thread.
        view.post(wrapRunnable(runnable));
    }

    private Runnable wrapRunnable(final Runnable runnable) {
        return new DispatchTask(this, runnable);
    }

    synchronized void runTracked(Runnable runnable) {
        // Only runningThread is set here, not running. assertOnThread passes inside this method,
        // but dispatch still queues callbacks, and assertResumed still throws unless an enclosing
        // runSafely or dispatchActivity set running.
        Thread previousRunningThread = runningThread;
        runningThread = Thread.currentThread();
        try {
            runnable.run();
        } finally {
            runningThread = previousRunningThread;
        }
    }

    public synchronized void runSafely(Runnable runnable) {
        Thread previousRunningThread = runningThread;
        runningThread = Thread.currentThread();
        // This local shadows the field. It keeps the outer value so a nested call restores running
        // to true instead of false.
        boolean running = this.running;
        this.running = true;
        try {
            // The monitor is held while the runnable runs, so other threads that call synchronized
            // methods on this dispatcher wait until it finishes.
            Flags.runGuarded(tag, runnable);
        } finally {
            this.runningThread = previousRunningThread;
            this.running = running;
        }
    }

    /**
     * Adds a {@link Runnable} to the serial queue.
     */
    public void post(Runnable runnable) {
        // The runnable is wrapped in a ForwardingTask bound to this dispatcher before it is
        // queued.
        enqueue(new ForwardingTask(this, runnable));
    }

    public void enqueue(Runnable runnable) {
        // The runnable goes to the serial executor unwrapped.
        queue.execute(runnable);
    }

    /**
     * Execute the runnable.
     */
    public void execute(final Runnable runnable) {
        // The plain runnable is adapted into an ActivityCallback, so it follows the same
        // activity-bound path as dispatch.
        dispatch(new RunnableCallback(this, runnable));
    }

    public void dispatch(ActivityCallback callback) {
        // The inline path applies only when running is true and the caller is the thread that set
        // it. For example, a callback dispatching another callback from inside dispatchActivity
        // runs that callback immediately.
        if (running && runningThread == Thread.currentThread()) {
            // We're part way through dispatching, so we should just go ahead with the callback.
            callback.run(activityTracker.getCurrentActivity());
            if (!traced) {
                return;
            }
        }
        // Otherwise the callback waits in the tracker until a flush delivers it to the current
        // activity.
        activityTracker.enqueue(callback);
        flushToActivity();
    }

    private void flushToActivity() {
        final Activity activity = activityTracker.getCurrentActivity();
        // With no current activity, only a warning is logged. The callback stays queued until
        // onResume flushes again.
        if (activity == null) {
            ApptimizeLogger.warning(tag, strings[2]);
            return;
        }
        // Activity.runOnUiThread runs the task immediately when called on the UI thread, and
        // otherwise posts it to that thread.
        activity.runOnUiThread(new ActivityDispatchRunnable(this, activity));
    }

    /**
     * This will be called by the UI thread when the newly current activity is ready to dispatch
     * more events and currently is the most recently available activity according to activityTracker.
     */
    synchronized void dispatchActivity(Activity activityToDispatch) {
        boolean trace = traced;
        // The activity may have changed between posting and running. A stale request returns and
        // leaves the queue for the newer activity.
        if (activityTracker.getCurrentActivity() != activityToDispatch) {
            ApptimizeLogger.debug(tag, strings[5]);
            return;
        }

        // The previous state is saved so that a dispatch nested inside another run restores it
        // afterwards.
        Thread previousRunningThread = runningThread;
        runningThread = Thread.currentThread();
        boolean previousRunning = running;
        running = true;
        Activity previousActivity = currentActivity;
        currentActivity = activityToDispatch;
        try {
            // Callbacks are dequeued one at a time for this activity, and the loop stops when the
            // tracker returns null.
            ActivityCallback callback = activityTracker.dequeueFor(activityToDispatch);
            while(callback != null) {
                Flags.runGuarded(tag, new ActivityTaskRunnable(this, callback, activityToDispatch));

                callback = activityTracker.dequeueFor(activityToDispatch);
                if (trace) break;
            }
        } finally {
            // The state is restored even if a callback throws, so later checks see the enclosing
            // context rather than this dispatch.
            running = previousRunning;
            currentActivity = previousActivity;
            runningThread = previousRunningThread;
        }
    }

    public void assertOnThread() {
        // The check runs only when debug flags are on. Otherwise this method does nothing.
        if (DebugFlags.enabled) {
            synchronized (this) {
                // For example, a background thread calling this while no run is active sees
                // runningThread as null, so it throws IllegalStateException.
                if (runningThread != Thread.currentThread()) {
                    ApptimizeLogger.errorTagged(tag, strings[4]);
                    throw new IllegalStateException(strings[3]);
                }
            }
        }
    }

    public synchronized void checkActivity(Activity activity) {
        // Throws unless the given instance is exactly the tracker's current activity.
        if (activityTracker.getCurrentActivity() != activity) {
            ApptimizeLogger.errorTagged(tag, strings[1]);
            throw new IllegalStateException(strings[0]);
        }
    }

    public synchronized void assertResumed() {
        assertOnThread();
        // running is true only inside runSafely or dispatchActivity, so a call from within
        // runTracked alone throws.
        if (!running) {
            ApptimizeLogger.errorTagged(tag, strings[6]);
            throw new IllegalStateException(strings[7]);
        }
    }

    /**
     * Creates a new Reporter bound to this dispatcher.
     * @return The newly created Reporter
     */
    public Reporter createSnapshot() {
        // Each call returns a new Reporter bound to this dispatcher.
        return new Reporter(this);
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // Each character is XORed with a mask picked by its index mod 5. For example, index 5
            // gives 5 % 5 = 0, so the mask is 10.
            switch (i % 5) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        // Interning returns the canonical instance of the decoded text.
        return new String(chars).intern();
    }
}
