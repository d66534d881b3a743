/*
 * Keeps the app in the foreground with an ongoing notification for as long as the service runs.
 * Each start command posts the same notification under id 1. On Android 8 and later it first
 * creates the low-importance channel the notification needs.
 */
package app.jalleVan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Keeps a notification while the VPN is up.
 */
public class ForegroundService extends Service {

    private static final String CHANNEL = "vpn";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Connected")
                .setOngoing(true)
                .build());
        // Not sticky: if the process is killed, the system does not restart the service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; returning null refuses every bind.
        return null;
    }
}
