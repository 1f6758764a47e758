/*
 * Starts the SDK through Apptimize.setup and checks the AppEnvironmentUtils helpers under
 * Robolectric. The generated device id must be stored in preferences, the process checks read the
 * package manager's activities, the trusted-build check follows the debuggable flag, and device
 * names are built from Build fields.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Environment checks: stored install id, main process, other processes, trusted build, device info. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

    @Test
    public void environmentChecks() {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "key13", new ApptimizeOptions());
        String deviceId = Apptimize.getDeviceId();
        assertNotNull(deviceId);
        // The device id is kept in PreferenceStore under storedValueKey(), and getStoredValue
        // reads that same entry back.
        assertEquals(deviceId, PreferenceStore.getInstance().getString(app, AppEnvironmentUtils.storedValueKey(), null));
        assertEquals(deviceId, AppEnvironmentUtils.getStoredValue(app, null));

        assertTrue(AppEnvironmentUtils.isMainProcess(app));
        ActivityInfo local = new ActivityInfo();
        local.packageName = app.getPackageName();
        local.name = "com.example.LocalActivity";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(local);
        // An activity with no processName runs in the app's own process, so it does not count as
        // another process.
        assertFalse(AppEnvironmentUtils.hasOtherProcessActivities(app));
        ActivityInfo remote = new ActivityInfo();
        remote.packageName = app.getPackageName();
        remote.name = "com.example.RemoteActivity";
        remote.processName = app.getPackageName() + ":remote";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(remote);
        assertTrue(AppEnvironmentUtils.hasOtherProcessActivities(app));

        // The debuggable flag is set both in the package manager's package info and in the
        // Application's own info, so the check sees it whichever of the two it reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppEnvironmentUtils.isTrustedBuild(app, null));

        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "acme");
        // The manufacturer comes back with its first letter upper-cased, followed by a space and
        // the model.
        assertEquals("Acme " + Build.MODEL, AppEnvironmentUtils.getDeviceManufacturerModel());
        // With no name set, the name is the model plus the first six characters of the given id; a
        // name set in the options is used as it is.
        assertEquals(Build.MODEL + " abcdef", AppEnvironmentUtils.resolveDeviceName(new ApptimizeOptions(), "abcdefgh"));
        assertEquals("mine", AppEnvironmentUtils.resolveDeviceName(new ApptimizeOptions().setDeviceName("mine"), "abcdefgh"));
    }
}
