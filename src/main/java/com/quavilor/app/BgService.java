package com.quavilor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** The foreground service that keeps the app running in the background. */
public class BgService extends Service {
    public static final int NOTIFICATION_ID = 7001;
    public static volatile boolean isRunning;
    public static volatile BgService instance;
    /** The power tier Dart asked for last. */
    public static volatile String tier = "active";

    /** The service's own thread. */
    public Handler handler;
    /** The tier the service runs at. */
    public volatile String appliedTier;
    private HandlerThread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("BgService");
        thread.start();
        handler = new Handler(thread.getLooper());
        instance = this;
        isRunning = true;
        handler.post(() -> applyTier(tier));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent != null ? intent.getStringExtra("text") : null;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("xprs_service", "Background", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "xprs_service")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text != null ? text : getString(R.string.connected_to_strapkit))
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    public void applyTier(String tier) {
        appliedTier = tier;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        instance = null;
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
