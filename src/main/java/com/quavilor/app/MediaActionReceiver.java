/*
 * Forwards media-control broadcasts to the Dart side. For the media action intent, the "action"
 * extra is sent as a one-entry map in a "media.action" call over a MethodChannel.
 */
package com.quavilor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

import kotlin.Pair;

public final class MediaActionReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "com.quavilor.app.MEDIA_ACTION")) {
            String stringExtra = intent.getStringExtra("action");
            // A missing extra leaves nothing to forward, so the broadcast is dropped.
            if (stringExtra != null) {
                try {
                    MethodChannel channel = XprsApplication.channel;
                    // The application-level channel is preferred, and the activity's channel is
                    // used only when that one is null; if both are null, the action is lost.
                    if (channel == null) {
                        channel = MainActivity.channel;
                    }
                    if (channel != null) {
                        // A null result callback means no reply from Dart is awaited. For example,
                        // the extra "pause" becomes the call "media.action" with {action: pause}.
                        channel.invokeMethod("media.action", MapsKt.mapOf(new Pair("action", stringExtra)), null);
                    }
                } catch (Throwable ignored) {
                    // Failures while forwarding the action are ignored.
                }
            }
        }
    }
}
