/*
 * Tests the foreground service through its observable effects: notification channels and the
 * on-shift notification, GPS and network registration, mileage banked from filtered fixes,
 * draining those miles, the stored last fix, and the verdict card with its speech. Helpers start
 * the service with or without "trackLocation", feed fixes through the shadow LocationManager, and
 * read banked miles. Each test starts a fresh service and sets its own grants, so cases without
 * location permission simply skip the grant.
 */
package com.renvino.dashcopilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WatcherServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Flags 0 and start id 1; calling startCommand again on the controller simulates a repeated
     * start.
     */
    private ServiceController<WatcherService> start(boolean trackLocation) {
        Intent i = new Intent(app, WatcherService.class).putExtra("trackLocation", trackLocation);
        return Robolectric.buildService(WatcherService.class, i).create().startCommand(0, 1);
    }

    private ShadowLocationManager locations() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    /** Delivers a GPS fix, later than the 2 s the service asks for. */
    private void fix(double lat, double lon, float acc) {
        // Both timestamps set below come from the Robolectric clock that this idle has just moved
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(acc);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations().simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(WatcherService.PREFS_LOC, 0);
    }

    private double banked() {
        // Miles are stored as the raw bits of a double in a long, so the 0L default reads back as
        // 0.0 when nothing is banked.
        return Double.longBitsToDouble(prefs().getLong(WatcherService.KEY_MILES, 0L));
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test public void startShowsOnShiftNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WatcherService service = start(true).get();

        assertNotNull(notifications().getNotificationChannel("dash_watch"));
        assertNotNull(notifications().getNotificationChannel("dash_verdict"));
        // 1001 is the on-shift notification's id; the verdict card uses 1002 in the tests below.
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Wingman on shift", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(n.getSmallIcon().getResId() != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Both types appear only with trackLocation and the grant; without the grant the type is
        // DATA_SYNC alone.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());
    }

    @Test public void gpsClockRegistersOnceAndBanksMiles() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the network provider enabled, the service also asks it for updates, at 4000 ms
        // against GPS's 2000 ms.
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The second start command must not add a second GPS listener, hence a size of exactly 1.
        start(true).startCommand(0, 2);

        assertEquals(1, locations().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(2000L, locations().getLocationRequests(LocationManager.GPS_PROVIDER).get(0)
                .getIntervalMillis());
        assertEquals(4000L, locations().getLocationRequests(LocationManager.NETWORK_PROVIDER)
                .get(0).getIntervalMillis());
        fix(40.0, -75.0, 10f);
        // The first fix only sets the start point and banks nothing.
        assertEquals(0.0, banked(), 0.0);
        fix(40.01, -75.0, 10f);
        // 0.01 degree of latitude is about 1.112 km, which at 1.609344 km a mile gives 0.691
        // miles.
        assertEquals(0.691, banked(), 0.001);
    }

    @Test public void fixFilterSkipsInaccurateJitterAndJumps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(true);
        fix(40.0, -75.0, 10f);
        fix(40.01, -75.0, 60f);   // too inaccurate: neither banked nor the new start point
        assertEquals(0.0, banked(), 0.0);
        fix(40.01, -75.0, 50f);
        // Measured from 40.0, since the rejected fix did not move the start; an accuracy of 50
        // passes while 60 fails.
        assertEquals(0.691, banked(), 0.001);
        fix(40.0101, -75.0, 5f);  // ~11 m of jitter
        fix(40.05, -75.0, 5f);    // ~2.75 miles in one step
        // Neither the jitter nor the 2.75-mile jump adds to the 0.691 total.
        assertEquals(0.691, banked(), 0.001);
        fix(40.06, -75.0, 5f);    // measured from the jump's end
        assertEquals(1.382, banked(), 0.001);
    }

    @Test public void noGpsWithoutExtraOrPermission() {
        WatcherService service = start(true).get();
        // Even with trackLocation set, no grant means no location type and no listeners.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        assertTrue(locations().getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the grant but the extra false, still nothing registers.
        start(false);
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test public void drainReturnsBankedMilesAndResets() {
        assertEquals(0.0, WatcherService.drainMiles(app), 0.0);
        // Draining empty storage returns 0 and writes no key.
        assertFalse(prefs().contains(WatcherService.KEY_MILES));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(true);
        fix(40.0, -75.0, 10f);
        fix(40.01, -75.0, 10f);
        assertEquals(0.691, WatcherService.drainMiles(app), 0.001);
        // Draining hands back the total once and resets the bank to zero.
        assertEquals(0.0, banked(), 0.0);
    }

    @Test public void lastFixJsonKeepsLatestFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(true);
        // Null until the first fix arrives.
        assertNull(WatcherService.lastFixJson(app));

        // An 80 m fix, too inaccurate to bank, is still kept as the last fix.
        fix(40.0, -75.0, 80f);
        JSONObject j = new JSONObject(WatcherService.lastFixJson(app));
        assertEquals(40.0, j.getDouble("lat"), 0.0);
        assertEquals(80.0, j.getDouble("acc"), 0.0);
        assertTrue(j.has("lon") && j.has("speed") && j.has("heading") && j.getLong("ts") > 0);
    }

    @Test public void postVerdictShowsDecisionCardAndSpeaks() throws Exception {
        start(false);
        Field f = WatcherService.class.getDeclaredField("tts");
        f.setAccessible(true);
        // tts is a static field, so it is read with a null receiver; the shadow never calls onInit
        // itself, so the test reports SUCCESS to make speaking possible.
        TextToSpeech tts = (TextToSpeech) f.get(null);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The fourth argument is the text spoken, as the last assertion confirms.
        WatcherService.postVerdict(app, "Take it", "$9.50 for 3.2 mi", "Take it",
                9.5, 3.2, "Taco Spot", 0);
        Notification n = shadowOf(notifications()).getNotification(1002);
        assertEquals("dash_verdict", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Took it", n.actions[0].title.toString());
        assertEquals("Passed", n.actions[1].title.toString());
        // A timeout argument of 0 gives the 120 s default, while 30_000 in the next test is used
        // as given.
        assertEquals(120_000L, n.getTimeoutAfter());
        assertEquals("Take it", shadowOf(tts).getLastSpokenText());
    }

    @Test public void verdictWithoutPayOrMilesIsPassiveAndReplacesCard() {
        WatcherService.postVerdict(app, "Take it", "b", "", 9.5, 3.2, "Taco Spot", 30_000L);
        assertEquals(30_000L, shadowOf(notifications()).getNotification(1002).getTimeoutAfter());

        // Pay 0 with null speech and restaurant yields a passive card under the same id, replacing
        // the earlier one.
        WatcherService.postVerdict(app, "Not an offer", "b", null, 0, 3.2, null, 0);
        assertEquals(1, shadowOf(notifications()).size());
        Notification n = shadowOf(notifications()).getNotification(1002);
        assertNull(n.actions);
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        // With no actions the card is neither ongoing nor persistent; it clears itself when
        // tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test public void destroyRemovesLocationUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<WatcherService> controller = start(true);
        assertFalse(locations().getLocationUpdateListeners().isEmpty());

        // Destroying the service must unregister every location listener it added.
        controller.destroy();
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }
}
