package com.quavilor.app;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.bridge.AndroidCompat;

/** Shows the update download in the foreground; each start updates the notification. */
public class DownloadForegroundService extends Service {
    public static final int NOTIFICATION_ID = 7003;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (AndroidCompat.getUpdatesChannel(nm) == null) {
            nm.createNotificationChannel(AndroidCompat.createUpdatesChannel());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xprs_updates")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(intent != null ? intent.getStringExtra("text") : null)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (intent != null && intent.hasExtra("progress")) {
            builder.setProgress(100, intent.getIntExtra("progress", 0), false);
        }
        startForeground(NOTIFICATION_ID, builder.build());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
