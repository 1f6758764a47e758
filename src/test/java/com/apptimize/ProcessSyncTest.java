/*
 * Checks that state stays in step across the app's processes through the bound ApptimizeService,
 * with all processes run in one JVM. Pids 100, 200 and 300 play the service, the started app and
 * another process, selected by switching ShadowProcess's pid. A remote activity declared in its
 * own process makes the app multi-process, so setup routes its EventSource through a
 * ServiceBridge. A save in pid 200 makes pid 300's copy reload, and a shutdown request from 300
 * turns the library off in 200.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.apptimize.stubs.MetadataServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** State kept the same across the app's processes through the library's bound service. */
@RunWith(RobolectricTestRunner.class)
public class ProcessSyncTest {

    /** An object kept in sync: its saves (and on which thread) and its reloads. */
    static final class Target implements BitmapListener {
        /**
         * The latches let the test thread wait, with a timeout, for callbacks that run on other
         * threads.
         */
        final CountDownLatch saved = new CountDownLatch(1);
        final CountDownLatch reloaded = new CountDownLatch(1);
        /**
         * volatile because it is written on the thread that saves and read on the test thread.
         */
        volatile String saveThread;

        public long getTimestamp() {
            // A fixed timestamp of 0.
            return 0;
        }

        public void refresh() {
            reloaded.countDown();
        }

        public void save() {
            saveThread = Thread.currentThread().getName();
            saved.countDown();
        }

        public void flush() {
        }
    }

    @Test
    public void changesReachOtherProcessAndDisableTurnsLibraryOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three "processes" in this JVM: the service's (100), the started app's (200), another one (300).
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (int pid : new int[] {100, 200, 300}) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.pid = pid;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
        // An activity that runs in a separate ":remote" process is what makes the app look
        // multi-process to setup, which the assertion below depends on.
        ActivityInfo remote = new ActivityInfo();
        remote.packageName = app.getPackageName();
        remote.name = "t5.RemoteActivity";
        remote.processName = app.getPackageName() + ":remote";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(remote);
        // The service is created while the pid is 100, so it belongs to the service's process.
        ShadowProcess.setPid(100);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(null));

        try (MetadataServer meta = MetadataServer.start()) {
            ShadowProcess.setPid(200);
            // Setup runs as pid 200. The 500 ms timeout keeps the start from waiting long, since
            // this server has no metadata set for "t5key".
            Apptimize.setup(app, "t5key", new ApptimizeOptions().setServerUrl(meta.getBaseUrl())
                    .setUpdateMetaDataTimeout(500L));
            EventSource appSource = ConfigHolder.getInstance().getEventSource();
            assertTrue("an app with other processes syncs through the service",
                    appSource.getListener() instanceof ServiceBridge);

            ShadowProcess.setPid(300);
            // A second process gets its own EventSource. The source's listener is set to the new
            // bridge before the bridge connects, and idling the main looper completes the bind.
            EventSource otherSource = new EventSource();
            ServiceBridge other = new ServiceBridge(otherSource, app,
                    new CallbackHost(Executors.newSingleThreadExecutor()));
            otherSource.setListener(other);
            other.connect();
            shadowOf(Looper.getMainLooper()).idle();

            // A change recorded here is saved on the worker thread; its save announcement reaches the other
            // process, whose copy reloads. The hidden Bundle keys collide, so the key read back there is null.
            Target here = new Target();
            // The app's copy is built on the app's source; the other process's copy is registered
            // on its own source without a target class name.
            Timer timer = new HandlerBuilder(here).build(appSource);
            Target there = new Target();
            new HandlerBuilder(there).setTargetClassName(null).build(otherSource);
            timer.record("set", 1L, "value");
            assertTrue(here.saved.await(5, TimeUnit.SECONDS));
            // EventSource.TAG is the name that the asserted worker thread runs under.
            assertEquals("saved on the worker thread", EventSource.TAG, here.saveThread);
            // Flushing sends the save announcement on which the other process's copy reloads.
            timer.flush(1L);
            assertTrue("the other process reloads", there.reloaded.await(5, TimeUnit.SECONDS));

            // The disable message from another process turns the library off here.
            assertNotNull(Apptimize.active());
            // The request comes from pid 300's bridge but must switch off the library started as
            // pid 200.
            other.requestShutdown();
            long end = System.currentTimeMillis() + 5000;
            // Shutdown is handled asynchronously, so this polls for up to 5 s.
            while (Apptimize.active() != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertNull(Apptimize.active());
        }
    }
}
