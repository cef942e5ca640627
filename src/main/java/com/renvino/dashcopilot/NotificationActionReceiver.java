package com.renvino.dashcopilot;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Takes the "Took it" / "Passed" taps of the verdict decision card: clears the card, which is
 * ongoing and so stays until then, and keeps the latest decision in shared preferences.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    static final String ACTION_ACCEPT = "com.renvino.dashcopilot.ACTION_ACCEPT"; // else ACTION_DECLINE

    static final String PREFS_DECISION = "dash_decision";
    static final String KEY_DECISION = "last_decision"; // most recent decision, JSON

    @Override public void onReceive(Context ctx, Intent intent) {
        ctx.getSystemService(NotificationManager.class).cancel(WatcherService.ID_VERDICT);
        JSONObject j = new JSONObject();
        try {
            j.put("decision", ACTION_ACCEPT.equals(intent.getAction()) ? "took" : "passed");
            j.put("pay", intent.getDoubleExtra("pay", 0));
            j.put("miles", intent.getDoubleExtra("miles", 0));
            j.put("restaurant", intent.getStringExtra("restaurant"));
            j.put("ts", System.currentTimeMillis());
        } catch (Exception e) { return; }
        ctx.getSharedPreferences(PREFS_DECISION, Context.MODE_PRIVATE).edit()
                .putString(KEY_DECISION, j.toString()).apply();
    }
}
