/*
 * Relays tracking, session, stop and shutdown requests from this process to ApptimizeService
 * through Android Messengers. Most outgoing messages are queued on a serial executor backed by one
 * worker thread, so sends run one at a time. A send first binds the service through connect(),
 * then blocks on connectedLatch until sendRegistration has delivered this process's reply
 * messenger. Replies come in on the config looper through ServiceMessageHandler. The two update
 * handlers debounce timestamp changes and report variant checksum mismatches. resetConnection
 * returns the bridge to its unbound state, so the next send binds again.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceBridge extends BaseListener {
    final EventSource manager;
    final CallbackHost dispatcher;
    /**
     * Pending delayed update per experiment id. It is read and written only inside
     * handleScheduledUpdate, while holding that experiment's state lock.
     */
    private final Map<String, Future> pendingFutures = new HashMap();
    private ServiceConnection connection = new ServiceConnectionCallbacks(this);
    Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    private boolean bound = false;
    private final int processId;
    /**
     * Released by a successful sendRegistration. connectAndAwait blocks on it, and resetConnection
     * swaps in a fresh latch.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);
    final Context context;
    private SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
    static final String TAG = ServiceBridge.class.getSimpleName();
    private ConfigHolder config;
    StartStopListener listener = null;
    /**
     * Set by the first requestShutdown, so later calls queue no further shutdown message.
     */
    boolean shutdownRequested = false;

    /**
     * Clears the messenger and the bound flag so the next connect() binds again. The new latch
     * makes later senders wait for a fresh registration instead of passing straight through the
     * already released one.
     */
    public void resetConnection() {
        this.serviceMessenger = null;
        this.connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            this.bound = false;
        }
    }

    public ServiceBridge(EventSource manager, Context context, CallbackHost dispatcher) {
        int flowFlag = EventSource.flowFlag;
        this.manager = manager;
        this.context = context;
        this.dispatcher = dispatcher;
        // Stamped into the registration bundle and into every event bundle.
        this.processId = Process.myPid();
        this.config = ConfigHolder.getInstance();
        // This is the messenger that the Service uses to send messages back
        // to the SDK.
        this.replyMessenger = new Messenger(new ServiceMessageHandler(this, this.config.getLooper()));
        if (flowFlag != 0) {
            ApptimizeLogger.toggleFlag = !ApptimizeLogger.toggleFlag;
        }
    }

    @Override
    public void connect() {
        // Setting bound under the lock before binding means that, of concurrent callers, only the
        // first goes on to bind.
        synchronized (this) {
            if (bound) {
                return;
            }
            this.bound = true;
        }
        // BIND_AUTO_CREATE creates the service if it is not running. If bindService returns false,
        // the flag is rolled back so a later call can try again.
        if (!context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE)) {
            synchronized (this) {
                this.bound = false;
            }
        }
    }

    private synchronized boolean isBound() {
        return bound;
    }

    /**
     * Returns false without waiting when binding could not start. Otherwise it blocks, with no
     * timeout, until registration releases the latch. In the code shown it is reached from
     * sendWithRetry.
     */
    private boolean connectAndAwait() throws InterruptedException {
        connect();
        if (!isBound()) {
            return false;
        }
        connectedLatch.await();
        return true;
    }

    /**
     * Sends message code 2 carrying this process id and replyMessenger as replyTo, and requires
     * serviceMessenger to be set. connectedLatch is released only after the send succeeds. On API
     * 15 and up, a RemoteException of the retryable class is tried again after a 30 ms sleep. Any
     * other exception is logged and ends the loop.
     */
    final void sendRegistration() {
        int flowFlag = EventSource.flowFlag;
        Bundle reg = new Bundle();
        reg.putInt(decode(""), processId);
        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = replyMessenger;
        msg.setData(reg);

        /* register this process's reply messenger with the Service. */
        int count = 0;
        boolean retry = true;
        // count starts at 0 and rises after every pass, so at most three attempts are made, at
        // counts 0, 1 and 2.
        while (retry && count < 3) {
            retry = false;
            try {
                serviceMessenger.send(msg);
                connectedLatch.countDown();
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= 15 && ReflectionHelper.retryableExceptionClass.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {
                        if (flowFlag != 0) {
                            ApptimizeLogger.errorTaggedThrowable(TAG, decode(""), e);
                        }
                    }
                } else {
                    ApptimizeLogger.errorTaggedThrowable(TAG, decode(""), e);
                }
            }
            count++;
            if (flowFlag != 0) {
                break;
            }
        }
    }

    final void onReady() {
    }

    /**
     * Before each attempt it binds and waits for registration. If binding fails, nothing is sent
     * and the loop ends. DeadObjectException is caught ahead of RemoteException because it is a
     * subclass; it resets the connection without setting retry, so the next send rebinds. An
     * interrupted wait is logged and not retried. Retryable RemoteExceptions follow the same
     * three-attempt, 30 ms rule as sendRegistration.
     */
    void sendWithRetry(Message msgParam) {
        int flowFlag = EventSource.flowFlag;
        boolean retry = true;
        int count = 0;
        while (retry && count < 3) {
            retry = false;
            try {
                if (connectAndAwait()) {
                    serviceMessenger.send(msgParam);
                }
            } catch (InterruptedException ie) {
                ApptimizeLogger.errorTaggedThrowable(TAG, decode(""), ie);
            } catch (DeadObjectException e) {
                resetConnection();
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= 15 && ReflectionHelper.retryableExceptionClass.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {
                        if (flowFlag != 0) {
                            ApptimizeLogger.errorTaggedThrowable(TAG, decode(""), e);
                        }
                    }
                } else {
                    ApptimizeLogger.errorTaggedThrowable(TAG, decode(""), e);
                }
            }
            count++;
            if (flowFlag != 0) {
                break;
            }
        }
    }

    @Override
    public void trackEvent(String category, String action, long time, Object[] arguments) {
        // Builds message code 1 with category, action, time, process id and arguments. The timer
        // for the category is handled for every event, whichever path follows.
        CryptoUtils.checkArguments(arguments);
        Bundle eventInfo = new Bundle();
        eventInfo.putString(decode(""), category);
        eventInfo.putString(decode(""), action);
        eventInfo.putLong(decode(""), time);
        eventInfo.putInt(decode(""), processId);
        eventInfo.putSerializable(decode(""), arguments);

        final Message msgParam = Message.obtain();
        msgParam.what = 1;
        msgParam.setData(eventInfo);
        manager.getTimer(category).handle();

        // When the manager reports itself available, the message goes to manager.dispatchEvent
        // instead of being queued on the executor.
        if (manager.isAvailable()) {
            manager.dispatchEvent(msgParam);
            if (EventSource.flowFlag == 0) {
                return;
            }
        }

        executor.execute(new MessageRunnable(this, msgParam));
    }

    @Override
    public void trackEventUnsafe(String category, String action, long time, Object[] arguments) {
        CryptoUtils.checkArguments(arguments);
        Bundle eventInfo = new Bundle();
        eventInfo.putString(decode(""), category);
        eventInfo.putString(decode(""), action);
        eventInfo.putLong(decode(""), time);
        eventInfo.putInt(decode(""), processId);
        eventInfo.putSerializable(decode(""), arguments);

        final Message msgParam = Message.obtain();
        msgParam.what = 3;
        msgParam.setData(eventInfo);

        if (manager.isAvailable()) {
            manager.dispatchUnsafeEvent(msgParam);
            if (EventSource.flowFlag == 0) {
                return;
            }
        }

        executor.execute(new SendTrackTask(this, msgParam));
    }

    @Override
    public void setListener(StartStopListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestSession() {
        // Message code 4 carries this pid in arg1 and replyMessenger as replyTo, and is queued on
        // the executor through SendStartTask.
        final Message msgParam = Message.obtain();
        msgParam.what = 4;
        msgParam.arg1 = Process.myPid();
        msgParam.replyTo = replyMessenger;
        executor.execute(new SendStartTask(this, msgParam));
    }

    @Override
    public void sendStop() {
        // Message code 5 with this pid in arg1 and no replyTo. It is sent on the executor thread
        // through sendWithRetry, so it binds and waits for registration first.
        final Message msgParam = Message.obtain();
        msgParam.what = 5;
        msgParam.arg1 = Process.myPid();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendWithRetry(msgParam);
            }
        });
    }

    @Override
    public void requestShutdown() {
        if (!shutdownRequested) {
            shutdownRequested = true;
            Message msgParam = Message.obtain();
            msgParam.what = 6;
            executor.execute(new SendShutdownTask(this, msgParam));
        }
    }

    /**
     * After refreshing the experiment's state, a timestamp that differs from the stored one
     * cancels any pending task and schedules a new ScheduledUpdateTask 2000 ms later. Only the
     * last update in a burst reaches its task. A matching timestamp cancels and removes the
     * pending task. Example: with 400 stored, a message with 500 schedules a task, and a later
     * message with 400 cancels it before it fires. cancel(false) does not interrupt a task that is
     * already running.
     */
    final void handleScheduledUpdate(Message msgParam) {
        Bundle b = msgParam.getData();
        String experimentId = b.getString(decode(""));
        long timestamp = b.getLong(decode(""));
        BitmapListener exp = manager.getTimer(experimentId).getState();
        synchronized (exp) {
            exp.refresh();
            long existing = exp.getTimestamp();
            if (timestamp != existing) {
                Future future = pendingFutures.get(experimentId);
                if (future != null) {
                    future.cancel(false);
                }
                pendingFutures.put(experimentId, SchedulerHolder.scheduler.schedule(new ScheduledUpdateTask(this, experimentId, timestamp, existing), 2000, TimeUnit.MILLISECONDS));
            }
            if (timestamp == existing || EventSource.flowFlag != 0) {
                Future future = pendingFutures.get(experimentId);
                if (future != null) {
                    future.cancel(false);
                    pendingFutures.remove(experimentId);
                }
            }
        }
    }

    /**
     * Recomputes the checksum of the reported variant and arguments through the experiment's
     * Timer. If the result differs from the sent timestamp and the variant id is not the fixed
     * excluded constant, it logs a warning with both numbers and posts a VARIANT_CHANGE task to
     * the dispatcher.
     */
    final void handleVariantUpdate(Message msgParam) {
        Bundle b = msgParam.getData();
        String experimentId = b.getString(decode(""));
        String variantId = b.getString(decode(""));
        long timestamp = b.getLong(decode(""));
        Object[] args = (Object[]) b.getSerializable(decode(""));

        Timer v = manager.getTimer(experimentId);
        long newTimestamp = v.getChecksum(variantId, args);
        if (timestamp != newTimestamp && !variantId.equals(decode(""))) {
            ApptimizeLogger.warning(TAG, String.format(decode(""), variantId, experimentId, Arrays.toString(args), timestamp, newTimestamp));
            dispatcher.post(EventType.VARIANT_CHANGE, new VariantChangeTask(this, experimentId, variantId, args, timestamp, newTimestamp));
        }
    }

    // Reverses the XOR encoding of string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
