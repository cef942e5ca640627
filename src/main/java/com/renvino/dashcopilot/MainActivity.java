package com.renvino.dashcopilot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Launcher screen. Opening it starts the shift: {@link WatcherService} runs in the foreground
 * with the "trackLocation" extra, so its GPS clock begins once fine location is granted.
 */
public class MainActivity extends Activity {

    static final int REQ_PERMISSIONS = 1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startShift();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Notifications need a runtime grant only from API 33.
            String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.POST_NOTIFICATIONS}
                    : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
            requestPermissions(perms, REQ_PERMISSIONS);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starting again lets the service register GPS when location was just granted; the
        // service keeps no GPS without it.
        if (requestCode == REQ_PERMISSIONS) startShift();
    }

    private void startShift() {
        Intent i = new Intent(this, WatcherService.class).putExtra("trackLocation", true);
        ContextCompat.startForegroundService(this, i);
    }
}
