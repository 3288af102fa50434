package app.bridge;

import Q0.m_2;

import kotlin.Pair;

/** Reports a USB permission result to the pending call and to the Dart side. */
public final class PermissionNotifier implements Runnable {
    public final m_2 callback;
    public final boolean granted;
    public final String deviceName;

    public PermissionNotifier(m_2 callback, boolean granted, String deviceName) {
        this.callback = callback;
        this.granted = granted;
        this.deviceName = deviceName;
    }

    @Override
    public final void run() {
        // Callback is optional; without a pending call only the Dart side hears of the change.
        if (callback != null) {
            callback.d(granted);
        }

        m1.i_2 channel = UsbSerialBridge.channel;
        // While no channel is attached, the event is dropped.
        if (channel != null) {
            channel.a("onPermissionChanged", v1.o_2.C(new Pair[] {
                    new Pair("deviceName", deviceName),
                    new Pair("granted", granted)
            }), null);
        }
    }
}
