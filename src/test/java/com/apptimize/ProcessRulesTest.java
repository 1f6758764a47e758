/*
 * Simulates several app processes in one JVM by setting ShadowProcess's pid before each call.
 * Every ServiceBridge binds to the same ApptimizeService instance, which was set up while the pid
 * was 100. Each bridge's listener records "pid start" or "pid stop" in one shared queue, and
 * lock() takes one reply per request. The list given to running() decides which pids count as
 * alive.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Rules of the service hub: the cross-process lock, dead processes, the disable broadcast, a failed bind. */
@RunWith(RobolectricTestRunner.class)
public class ProcessRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();

    /**
     * Replaces the ActivityManager's list of running processes; any pid left out of the list
     * counts as dead.
     */
    private void running(int... pids) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (int pid : pids) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.pid = pid;
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    /**
     * The pid is set before construction so the bridge belongs to that process. Each bridge gets
     * its own single-thread executor for callbacks. Idling the main looper lets the bind complete
     * before any request is sent.
     */
    private ServiceBridge bridge(final int pid) {
        ShadowProcess.setPid(pid);
        ServiceBridge bridge = new ServiceBridge(new EventSource(), app,
                new CallbackHost(Executors.newSingleThreadExecutor()));
        bridge.setListener(new StartStopListener() {
            @Override
            public void start() {
                results.add(pid + " start");
            }

            @Override
            public void stop() {
                results.add(pid + " stop");
            }
        });
        bridge.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return bridge;
    }

    /**
     * The pid is set again because another bridge's call may have changed it. Waits up to 5 s for
     * a reply and returns null on timeout.
     */
    private String lock(ServiceBridge bridge, int pid) throws InterruptedException {
        ShadowProcess.setPid(pid);
        bridge.requestSession();
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void lockHeldByOneProcessUntilReleasedOrDead() throws Exception {
        running(100, 200, 300);
        ShadowProcess.setPid(100);
        ComponentName component = new ComponentName(app, ApptimizeService.class);
        // Every bind to this component returns the binder of one service instance, so all bridges
        // reach the same lock state.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                Robolectric.setupService(ApptimizeService.class).onBind(null));
        ServiceBridge a = bridge(200);
        ServiceBridge b = bridge(300);

        assertEquals("200 start", lock(a, 200));
        // a holds the lock, so b is refused with a stop; a asking again on the next line is still
        // granted.
        assertEquals("300 stop", lock(b, 300));
        assertEquals("200 start", lock(a, 200));
        ShadowProcess.setPid(300);
        // The pid is switched to 300 so that this stop comes from b, which does not hold the lock.
        b.sendStop(); // not the holder: ignored
        assertEquals("300 stop", lock(b, 300));
        ShadowProcess.setPid(200);
        a.sendStop(); // b's request may overtake it: ask again
        String result = lock(b, 300);
        // Asks up to 50 more times, in case a's stop is handled after b's request.
        for (int i = 0; i < 50 && "300 stop".equals(result); i++) {
            result = lock(b, 300);
        }
        assertEquals("300 start", result);
        // 300 is left out of the list, so the lock held by b is released and a's request is
        // granted.
        running(100, 200); // the holder dies
        assertEquals("200 start", lock(a, 200));

        // Disable reaches every live registered process (b is gone).
        running(100, 200, 300);
        ServiceBridge c = bridge(300);
        a.requestShutdown();
        // Shutdown is delivered asynchronously; this waits up to about 5 s (250 × 20 ms) for both
        // flags.
        for (int i = 0; i < 250 && !(a.shutdownRequested && c.shutdownRequested); i++) {
            Thread.sleep(20);
        }
        assertTrue(a.shutdownRequested && c.shutdownRequested);

        // A service that cannot be bound: sending gives up instead of waiting for ever.
        shadowOf(app).declareComponentUnbindable(component);
        // This bridge is created after the component was declared unbindable, so it never gets a
        // connection.
        final ServiceBridge unbound = bridge(400);
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // The 3 s bound on get() makes the test fail with TimeoutException if
                // sendWithRetry blocks.
                unbound.sendWithRetry(Message.obtain());
            }
        }).get(3, TimeUnit.SECONDS);
    }
}
