package com.quavilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import channel.AppChannel;

import checks.Checks;

import maps.MapFactory;

import tuple.KeyValue;

public final class MediaActionReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Checks.checkNotNullParameter(context, "context");
        Checks.checkNotNullParameter(intent, "intent");
        // Only this action with a non-null "action" extra is forwarded; everything else is
        // dropped.
        if (Checks.areEqual(intent.getAction(), "com.quavilor.app.MEDIA_ACTION")) {
            String stringExtra = intent.getStringExtra("action");
            if (stringExtra != null) {
                try {
                    // The application's channel is preferred and the activity's is a fallback;
                    // with neither, the action is dropped silently.
                    AppChannel channel = XprsApplication.channel;
                    if (channel == null) {
                        channel = MainActivity.channel;
                    }
                    if (channel != null) {
                        // Sent as a one-entry map under "action", with no result callback.
                        channel.invokeMethod("media.action", MapFactory.of(new KeyValue("action", stringExtra)), null);
                    }
                } catch (Throwable th) {
                    // Failures while forwarding the action are ignored.
                }
            }
        }
    }
}
