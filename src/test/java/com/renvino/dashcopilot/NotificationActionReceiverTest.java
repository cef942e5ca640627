/*
 * Drives the decision card's two actions end to end: a card is posted through
 * WatcherService.postVerdict, one action's PendingIntent is sent, and the main looper is run so
 * NotificationActionReceiver handles the broadcast. The test then checks that the card is gone and
 * reads the decision back as JSON from shared preferences.
 */
package com.renvino.dashcopilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Posts a decision card, taps its action and returns the decision kept. */
    private JSONObject tap(int action) throws Exception {
        // Nonzero pay and miles give the card its actions; a card posted with pay 0 carries none,
        // as the service test shows.
        WatcherService.postVerdict(app, "Take it", "b", "", 9.5, 3.2, "Taco Spot", 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(WatcherService.ID_VERDICT);
        // Index 0 is "Took it" and index 1 "Passed", matching the titles the service test asserts.
        n.actions[action].actionIntent.send();
        // The broadcast is only delivered, and the receiver only runs, once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(nm).getNotification(WatcherService.ID_VERDICT));
        return new JSONObject(app.getSharedPreferences(NotificationActionReceiver.PREFS_DECISION, 0)
                .getString(NotificationActionReceiver.KEY_DECISION, null));
    }

    @Test public void tookItClearsCardAndKeepsDecision() throws Exception {
        JSONObject j = tap(0);
        assertEquals("took", j.getString("decision"));
        assertEquals(9.5, j.getDouble("pay"), 0.0);
        assertEquals(3.2, j.getDouble("miles"), 0.0);
        assertEquals("Taco Spot", j.getString("restaurant"));

        // The second tap posts a fresh card and overwrites the same key, so the stored decision
        // flips to "passed".
        assertEquals("passed", tap(1).getString("decision"));
    }
}
