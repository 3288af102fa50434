package app.bridge;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.functions.Function0;

/**
 * Deferred work selected by kind: 2 sends an event to a sink on the main thread, 3 runs a BLE
 * task on the worker and answers its result on the main thread, 6 retries createGroup.
 */
public final class CreateGroupRetry implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public CreateGroupRetry(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                BleBridge bridge = (BleBridge) first;
                EventChannel.EventSink sink = (EventChannel.EventSink) second;
                // A sink replaced or cleared meanwhile no longer gets the event.
                if (!bridge.released && bridge.eventSink == sink) {
                    sink.success((Map) third);
                }
                return;
            }
            case 3: {
                BleBridge bridge = (BleBridge) second;
                MethodChannel.Result result = (MethodChannel.Result) third;
                Object value;
                try {
                    value = ((Function0) first).invoke();
                } catch (Exception e) {
                    Log.e("Ble5", "task failed: " + e.getMessage());
                    bridge.mainHandler.post(() -> result.error("BLE", e.getMessage(), null));
                    return;
                }
                bridge.mainHandler.post(() -> result.success(value));
                return;
            }
            default: {
                WifiDirectBridge bridge = (WifiDirectBridge) first;
                bridge.ensureGroup((WifiP2pManager.Channel) second, (MethodChannel.Result) third, 1);
            }
        }
    }
}
