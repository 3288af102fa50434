/*
 * Delivers a permission outcome in two ways: it answers the pending call when there is one, and it
 * broadcasts "onPermissionChanged" with deviceName and granted. Each step is skipped on its own
 * when its target is null.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Reports a USB permission result to the pending call and to the Dart side. */
public final class PermissionNotifier implements Runnable {
    public final MethodChannel.Result callback;
    public final boolean granted;
    public final String deviceName;

    public PermissionNotifier(MethodChannel.Result callback, boolean granted, String deviceName) {
        this.callback = callback;
        this.granted = granted;
        this.deviceName = deviceName;
    }

    @Override
    public final void run() {
        // A null callback skips only the direct reply. The broadcast below is still sent.
        if (callback != null) {
            callback.success(granted);
        }

        MethodChannel channel = UsbPermissionRegistry.channel;
        if (channel != null) {
            channel.invokeMethod("onPermissionChanged", MapsKt.mapOf(new Pair[] {
                    new Pair("deviceName", deviceName),
                    new Pair("granted", granted)
            }), null);
        }
    }
}
