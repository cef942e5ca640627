/*
 * Robolectric tests of the launcher screen, sharing one application object whose shadow records
 * started services and permission grants. With fine location already granted, launching must start
 * WatcherService with "trackLocation" set, ask for nothing, and leave a GPS listener once that
 * service runs. Without the grant, launching still starts the service, then asks for location and
 * notifications under REQ_PERMISSIONS, and the result callback starts the service a second time.
 */
package com.renvino.dashcopilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** {@link #launchStartsShift} is the app's start under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void launchStartsShift() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WatcherService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("trackLocation", false));
        // A null last request means onCreate skipped requestPermissions because the grant was
        // already present.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        // Robolectric only records the start, so the service is built from the recorded intent and
        // given a start command to see it register GPS.
        Robolectric.buildService(WatcherService.class, started).create().startCommand(0, 1);
        assertFalse(shadowOf(app.getSystemService(LocationManager.class))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test public void asksForLocationThenStartsAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is started before the permission prompt, so it runs on launch even with no
        // grant.
        assertNotNull(shadowOf(app).getNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQ_PERMISSIONS, request.requestCode);
        // POST_NOTIFICATIONS is present only where the emulated SDK is 33 or higher, since
        // MainActivity adds it only from there.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));

        // The callback ignores grantResults, so what the restarted service sees depends on the
        // shadow's grant set, which is updated first.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The launch start was already taken off the queue above, so this intent is the restart
        // made by the callback.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("trackLocation", false));
    }
}
