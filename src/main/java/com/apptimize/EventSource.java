/*
 * Runs library tasks on one daemon worker thread and keeps the process-wide registry of Timers by
 * key, along with the persistence switch, the listener and the local service handler. Tasks go
 * through post, which wraps each one in DispatchRunnable so that Flags.runGuarded runs it. The
 * thread checks compare the caller with the thread the executor last created. Messages for the
 * service reach the local handler's messenger only while a handler is set.
 */
package com.apptimize;

import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The library's worker thread (its stored state is changed there) and this process's registry of the objects kept
 * the same across processes: their {@link Timer}s by key, the channel their changes go through, and the library's
 * service when it runs in this process.
 */
final class EventSource {
    static final String TAG = EventSource.class.getSimpleName();

    static int flowFlag = 0;

    private final Map<String, Timer> timers = new HashMap<String, Timer>();
    private final ExecutorService executor;
    private volatile Thread worker;
    private volatile boolean enabled = true;
    private volatile BaseListener listener;
    private volatile MessageHandlerBase local;

    EventSource() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                // The thread is a daemon, so the worker alone does not keep the JVM alive.
                thread.setDaemon(true);
                // Recording the thread as it is created lets isOnThread compare by identity; if
                // the executor ever makes a new thread, this field follows it.
                worker = thread;
                return thread;
            }
        });
    }

    /**
     * @return the single-thread executor of the worker thread
     */
    ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Runs the task on the worker thread.
     */
    void post(Runnable task) {
        executor.execute(new DispatchRunnable(task));
    }

    boolean isRunning() {
        // Returns false once the executor has been shut down; the executor rejects any task posted
        // after that.
        return !executor.isShutdown();
    }

    boolean isOnThread() {
        return Thread.currentThread() == worker;
    }

    /**
     * @return whether the caller runs on the worker thread
     */
    boolean isActive() {
        return isOnThread();
    }

    void assertOnThread() {
        // Checked only when DebugFlags.enabled is on; the exception message is the name of the
        // offending thread.
        if (DebugFlags.enabled && !isOnThread()) {
            throw new IllegalStateException(Thread.currentThread().getName());
        }
    }

    void assertCurrentThread() {
        assertOnThread();
    }

    void checkThread() {
        assertOnThread();
    }

    /**
     * @return whether stored state is saved (persistence on)
     */
    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setListener(BaseListener listener) {
        this.listener = listener;
    }

    BaseListener getListener() {
        return listener;
    }

    /**
     * Registering a second Timer under the same key replaces the earlier one.
     */
    synchronized void register(String key, Timer timer) {
        timers.put(key, timer);
    }

    synchronized Timer getTimer(String key) {
        return timers.get(key);
    }

    /**
     * Set by the library's service while it runs in this process.
     */
    void setLocalHandler(MessageHandlerBase handler) {
        this.local = handler;
    }

    MessageHandlerBase getLocalHandler() {
        return local;
    }

    /**
     * @return whether the library's service runs in this process
     */
    boolean isAvailable() {
        return local != null;
    }

    void dispatchEvent(Message message) {
        sendLocal(message);
    }

    void dispatchUnsafeEvent(Message message) {
        sendLocal(message);
    }

    private void sendLocal(Message message) {
        // The volatile field is read once, so a handler cleared between the check and the send
        // cannot cause a null dereference. With no handler set, the message is dropped.
        MessageHandlerBase handler = local;
        if (handler == null) {
            return;
        }
        try {
            handler.getMessenger().send(message);
        } catch (RemoteException e) {
            ApptimizeLogger.warning(TAG, e.toString());
        }
    }

    /** A task of the worker, guarded. */
    private static final class DispatchRunnable implements Runnable {
        private final Runnable task;

        DispatchRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            Flags.runGuarded(TAG, task);
        }
    }
}
