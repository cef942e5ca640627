package com.renvino.dashcopilot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Foreground service that (a) shows the persistent "on shift" notification and
 * (b) runs the shift's GPS clock — location capture that banks miles locally
 * in shared preferences.
 *
 * Banked miles are read and reset via {@link #drainMiles}. GPS is requested only
 * when the service is started with the "trackLocation" extra, so the service
 * costs nothing until a shift starts.
 */
public class WatcherService extends Service {

    static final String CH_PERSIST = "dash_watch";      // low-importance "on shift" notification
    static final String CH_VERDICT = "dash_verdict";    // high-importance verdict alerts
    static final int ID_PERSIST = 1001;
    static final int ID_VERDICT = 1002;

    static final String PREFS_LOC = "dash_loc";
    static final String KEY_MILES = "pending_miles";    // miles accumulated since last drain
    static final String KEY_FIX = "last_fix";           // most recent fix, JSON

    static final long DEFAULT_PERSIST_MS = 120_000L;    // verdict card auto-clear fallback

    /**
     * Static so that postVerdict, which is static, can speak without a service instance. ttsReady
     * stays false until the engine reports successful init.
     */
    private static TextToSpeech tts;
    private static boolean ttsReady;

    private LocationManager lm;
    private LocationListener locListener;
    private double lastLat = Double.NaN, lastLon = Double.NaN;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Channels exist only from API 26. Creating an existing channel again keeps the importance
        // it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel watch = new NotificationChannel(
                    CH_PERSIST, "Shift watcher", NotificationManager.IMPORTANCE_LOW);
            watch.setDescription("Keeps Wingman watching for offer screenshots");
            NotificationChannel verdict = new NotificationChannel(
                    CH_VERDICT, "Offer verdicts", NotificationManager.IMPORTANCE_HIGH);
            verdict.setDescription("Accept/decline call on each offer screenshot");
            nm.createNotificationChannel(watch);
            nm.createNotificationChannel(verdict);
        }
        // One shared TTS engine for speaking verdict voice lines.
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(),
                    status -> ttsReady = status == TextToSpeech.SUCCESS);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = new NotificationCompat.Builder(this, CH_PERSIST)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Wingman on shift")
                .setContentText("Screenshot a Dasher offer — verdict lands here")
                .setOngoing(true)
                .setContentIntent(openAppIntent(this))
                .build();

        int fgsType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            // The location type is declared only when fine location is granted, because the
            // platform can reject a location foreground service that lacks the permission.
            if (hasLocationPermission()) fgsType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        ServiceCompat.startForeground(this, ID_PERSIST, n, fgsType);

        // Begin the GPS clock only when asked to. onStartCommand re-runs harmlessly;
        // startLocation() guards against double-registration.
        if (intent != null && intent.getBooleanExtra("trackLocation", false)) startLocation();
        // A sticky restart redelivers a null intent, which has no "trackLocation" extra. GPS
        // therefore does not resume after a restart until the service is started again with the
        // extra.
        return START_STICKY;
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocation() {
        if (locListener != null) return;
        if (!hasLocationPermission()) return;
        lm = getSystemService(LocationManager.class);
        if (lm == null) return;
        locListener = new LocationListener() {
            @Override public void onLocationChanged(Location l) { handleFix(l); }
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
        };
        try {
            // Minimum distance is 0 because all distance filtering happens in handleFix. Both
            // providers deliver on the main looper, so lastLat/lastLon are only touched from one
            // thread.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f,
                    locListener, Looper.getMainLooper());
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000L, 0f,
                        locListener, Looper.getMainLooper());
            }
        } catch (SecurityException se) {
            // permission revoked between check and register — ignore
        }
    }

    private void stopLocation() {
        if (lm != null && locListener != null) lm.removeUpdates(locListener);
        locListener = null;
    }

    private void handleFix(Location l) {
        double lat = l.getLatitude(), lon = l.getLongitude();
        float acc = l.hasAccuracy() ? l.getAccuracy() : -1f;
        // Always persist the latest fix
        saveFix(lat, lon, acc, l.hasSpeed() ? l.getSpeed() : 0f,
                l.hasBearing() ? l.getBearing() : 0f, l.getTime());
        // Bank haversine distance from the last accepted fix, with an accuracy floor.
        if (acc >= 0 && acc > 50f) return;
        // NaN marks "no accepted fix yet", so the first good fix only sets the starting point and
        // banks nothing.
        if (!Double.isNaN(lastLat)) {
            double d = haversineMiles(lastLat, lastLon, lat, lon);
            // 0.0093 miles is about 15 m, which drops GPS jitter. Steps of 2 miles or more are
            // dropped too, but the position below still advances, so the next step is measured
            // from the new point.
            if (d > 0.0093 && d < 2.0) addMiles(d); // ignore <15m jitter
        }
        lastLat = lat; lastLon = lon;
    }

    /** Banks miles since the last drain into prefs. */
    private void addMiles(double m) {
        SharedPreferences p = getSharedPreferences(PREFS_LOC, MODE_PRIVATE);
        // Prefs have no double type, so the total is stored as raw long bits. The default 0L
        // decodes to 0.0.
        double acc = Double.longBitsToDouble(p.getLong(KEY_MILES, 0L));
        p.edit().putLong(KEY_MILES, Double.doubleToRawLongBits(acc + m)).apply();
    }

    private void saveFix(double lat, double lon, float acc, float speed, float heading, long ts) {
        JSONObject j = new JSONObject();
        try {
            j.put("lat", lat); j.put("lon", lon); j.put("acc", acc);
            j.put("speed", speed); j.put("heading", heading); j.put("ts", ts);
        } catch (Exception e) { return; }
        getSharedPreferences(PREFS_LOC, MODE_PRIVATE).edit().putString(KEY_FIX, j.toString()).apply();
    }

    /** Returns miles accumulated since last call, and resets the counter to zero. */
    static double drainMiles(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS_LOC, MODE_PRIVATE);
        double acc = Double.longBitsToDouble(p.getLong(KEY_MILES, 0L));
        // A zero or empty counter is left alone, so draining when nothing was banked costs no
        // write.
        if (acc > 0) p.edit().putLong(KEY_MILES, 0L).apply();
        return acc;
    }

    /** Most recent fix JSON, or null if none. */
    static String lastFixJson(Context ctx) {
        return ctx.getSharedPreferences(PREFS_LOC, MODE_PRIVATE).getString(KEY_FIX, null);
    }

    static double haversineMiles(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in miles. One degree of latitude comes out near 3958.8 × π/180 ≈ 69.1
        // miles.
        double R = 3958.8;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1), dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return R * 2 * Math.asin(Math.sqrt(a));
    }

    // ---- Intent factories ----

    static PendingIntent openAppIntent(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, 0, i, flags);
    }

    static PendingIntent actionIntent(Context ctx, String action, double pay, double miles, String restaurant, int reqCode) {
        Intent i = new Intent(ctx, NotificationActionReceiver.class);
        i.setAction(action);
        i.putExtra("pay", pay);
        i.putExtra("miles", miles);
        i.putExtra("restaurant", restaurant);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, reqCode, i, flags);
    }

    /**
     * Single owner of the verdict notification. When pay>0 and miles>0 the card
     * becomes a persistent decision card with one-tap Took-it / Passed actions;
     * otherwise it stays a passive auto-clearing nudge.
     *
     * Speaks the voice line when `speech` is non-empty and the TTS engine is ready.
     */
    static void postVerdict(Context ctx, String title, String body, String speech,
                            double pay, double miles, String restaurant, long timeoutMs) {
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CH_VERDICT)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openAppIntent(ctx));
        if (pay > 0 && miles > 0) {
            // Request codes 1 and 2 keep the two actions as separate PendingIntents.
            // FLAG_UPDATE_CURRENT makes both carry the latest offer's extras.
            n.addAction(0, "Took it",
                    actionIntent(ctx, "com.renvino.dashcopilot.ACTION_ACCEPT", pay, miles, restaurant, 1))
             .addAction(0, "Passed",
                    actionIntent(ctx, "com.renvino.dashcopilot.ACTION_DECLINE", pay, miles, restaurant, 2))
             .setOngoing(true)
             .setTimeoutAfter(timeoutMs > 0 ? timeoutMs : DEFAULT_PERSIST_MS);
        }
        // The fixed ID makes each verdict replace the previous card instead of stacking.
        ctx.getSystemService(NotificationManager.class).notify(ID_VERDICT, n.build());
        if (speech != null && !speech.isEmpty() && ttsReady && tts != null) {
            // QUEUE_FLUSH cuts off any line still being spoken, so only the newest verdict is
            // heard.
            tts.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "dash_verdict");
        }
    }

    @Override public void onDestroy() {
        stopLocation();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
