/*
 * Starts the background service as a foreground service when the device finishes booting, but only
 * if the Flutter-side auto-start-on-boot preference is true. Any of three boot broadcast actions
 * triggers the check; other actions are logged and then ignored. A failure to start the service is
 * logged rather than thrown.
 */
package com.quavilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        Log.d("BootReceiver", "Received: " + action);
        boolean isBootCompleted = Intrinsics.areEqual(action, "android.intent.action.BOOT_COMPLETED");
        boolean isQuickBoot = Intrinsics.areEqual(action, "android.intent.action.QUICKBOOT_POWERON");
        boolean isHtcQuickBoot = Intrinsics.areEqual(action, "com.htc.intent.action.QUICKBOOT_POWERON");
        // The standard boot action and two quick-boot variants are handled the same way; any other
        // action, including null, falls through and does nothing.
        if (isBootCompleted || isQuickBoot || isHtcQuickBoot) {
            // Mode 0 is private access, and a missing key reads as false, so auto-start stays off
            // until the flag has been stored as true.
            if (!context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.autoStartOnBoot", false)) {
                Log.i("BootReceiver", "Boot detected, but autoStartOnBoot is off — skipping");
                return;
            }
            Log.i("BootReceiver", "Boot detected on API " + Build.VERSION.SDK_INT + " — starting background service");
            try {
                // Reading the flag loads BgService before the service is started.
                boolean isRunning = BgService.isRunning;
                Intent serviceIntent = new Intent(context, BgService.class);
                // Tags the start with a boot-specific action string, which the service can read
                // from its intent.
                serviceIntent.setAction("com.quavilor.app.START_FROM_BOOT");
                serviceIntent.putExtra("text", context.getString(R.string.connected_to_strapkit));
                // On API 26 and above this calls startForegroundService, so the service must
                // promote itself to the foreground soon after starting; on older APIs it is a
                // plain startService.
                ContextCompat.startForegroundService(context, serviceIntent);
            } catch (Exception e) {
                Log.e("BootReceiver", "Failed to start service from boot: " + e.getMessage(), e);
            }
        }
    }
}
