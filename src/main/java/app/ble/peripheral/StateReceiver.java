/*
 * Turns system broadcasts into calls on the object it was built for, with kind fixing both the
 * target type and which actions it handles. Most branches read the intent's action and extras,
 * then either post follow-up work to a handler or push an event to Flutter; a few act at once on
 * the receiving thread. Actions a branch does not expect, and expected actions that lack their
 * extras, are ignored.
 */
package app.ble.peripheral;

import kotlin.jvm.internal.Intrinsics;
import H.IntentExtras;
import app.bridge.BleBridge;
import app.bridge.ConnectionInfoHandler;
import app.bridge.DelayedCheckTask;
import app.bridge.WifiDirectBridge;
import X0.BatteryStatusMapper;
import Y0.ConnectionReceiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.util.ArrayList;

import io.flutter.plugin.common.EventChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The kind picks the behaviour and the target type: 0 is PeripheralState, 1 is BleBridge, 2 is
 * WifiDirectBridge, 3 is an EventSink, 4 is ConnectionReceiver, and anything else is WebViewActivity.
 */
public final class StateReceiver extends BroadcastReceiver {

    /**
     * Kind value for a PeripheralState target.
     */
    public static final int KIND_DEFAULT = 0;

    public final int kind;

    public final Object target;

    public StateReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BluetoothDevice bluetoothDevice;
        switch (this.kind) {
            case 0:
                PeripheralState peripheralState = (PeripheralState) this.target;
                ArrayList knownDevices = peripheralState.knownDevices;
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                String action = intent.getAction();
                // An adapter state broadcast without the state extra is ignored.
                if (Intrinsics.areEqual(action, "android.bluetooth.adapter.action.STATE_CHANGED")) {
                    if (intent.hasExtra("android.bluetooth.adapter.extra.STATE")) {
                        // Only adapter states 10 (off) and 12 (on) are acted on, posting
                        // StringRangeMatcher kind 2 or kind 3 respectively. Transitional states
                        // and a missing value fall through with no effect.
                        int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                        if (adapterState != 10) {
                            if (adapterState == 12) {
                                Handler handler = peripheralState.handler;
                                if (handler != null) {
                                    handler.post(new StringRangeMatcher(3, peripheralState));
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        Handler handler2 = peripheralState.handler;
                        if (handler2 != null) {
                            handler2.post(new StringRangeMatcher(2, peripheralState));
                            return;
                        }
                        return;
                    }
                    return;
                }
                // A bond change needs both the state and device extras; otherwise the intent is
                // ignored.
                if (Intrinsics.areEqual(action, "android.bluetooth.device.action.BOND_STATE_CHANGED") && intent.hasExtra("android.bluetooth.device.extra.BOND_STATE") && intent.hasExtra("android.bluetooth.device.extra.DEVICE")) {
                    int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                    int i = Build.VERSION.SDK_INT;
                    // API 33 and later read the device through a typed helper, while earlier
                    // versions use the untyped getParcelableExtra.
                    if (i >= 33) {
                        bluetoothDevice = (BluetoothDevice) IntentExtras.getDeviceExtra(intent);
                    } else {
                        bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    }
                    Handler handler3 = peripheralState.handler;
                    if (handler3 != null) {
                        // Every bond change is posted, even when the device extra could not be
                        // read and is null.
                        handler3.post(new BondStateRunnable(peripheralState, bluetoothDevice, bondState, 1));
                    }
                    String address = bluetoothDevice != null ? bluetoothDevice.getAddress() : null;
                    Intrinsics.checkNotNullParameter(knownDevices, "<this>");
                    boolean contains = knownDevices.contains(address);
                    // A reconnect follows only when the device is now bonded (state 12) and its
                    // address was waiting in knownDevices.
                    if (bondState != 12 || bluetoothDevice == null || !contains) {
                        return;
                    }
                    // The address is removed before connecting, so a later bonded broadcast for
                    // the same device does not connect again.
                    knownDevices.remove(bluetoothDevice.getAddress());
                    Handler handler4 = peripheralState.handler;
                    if (handler4 != null) {
                        handler4.post(new DeviceConnector(peripheralState, bluetoothDevice, 0));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.bluetooth.adapter.action.STATE_CHANGED")) {
                    // The state is handed to the bridge's worker thread; a missing extra arrives
                    // as Integer.MIN_VALUE.
                    int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    BleBridge bridge = (BleBridge) this.target;
                    bridge.workerHandler.post(new DelayedCheckTask(bridge, adapterState, 3));
                    return;
                }
                return;
            case 2:
                // A disposed bridge ignores all further Wi-Fi P2P broadcasts.
                if (((WifiDirectBridge) this.target).disposed) {
                    return;
                }
                String p2pAction = intent != null ? intent.getAction() : null;
                if (p2pAction != null) {
                    // The hash comparison only narrows the action, and equals then confirms it, so
                    // another string with the same hash is still rejected.
                    int hashCode = p2pAction.hashCode();
                    if (hashCode != -1772632330) {
                        if (hashCode != 1695662461) {
                            return;
                        }
                        if (!p2pAction.equals("android.net.wifi.p2p.STATE_CHANGED")) {
                            return;
                        }
                        // Any state other than the enabled constant, including the -1 default for
                        // a missing extra, is reported as disabled.
                        int p2pState = intent.getIntExtra("wifi_p2p_state", -1);
                        WifiDirectBridge wifiDirectBridge = (WifiDirectBridge) this.target;
                        boolean enabled = p2pState == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                        Pair[] pairs = new Pair[2];
                        pairs[0] = new Pair("event", "p2pState");
                        pairs[1] = new Pair("enabled", enabled ? Boolean.TRUE : Boolean.FALSE);
                        wifiDirectBridge.emit(MapsKt.mapOf(pairs));
                        return;
                    }
                    if (!p2pAction.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")) {
                        return;
                    }
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                    WifiP2pManager.Channel channel = ((WifiDirectBridge) this.target).channel;
                    // Without a P2P channel the connection change is ignored entirely, including
                    // the disconnect case.
                    if (channel == null) {
                        return;
                    }
                    // A connected network triggers an asynchronous connection-info request whose
                    // result goes to ConnectionInfoHandler; a SecurityException from that call is
                    // logged and swallowed. Otherwise, including when networkInfo is null, the
                    // cached group and connection info are cleared and a connected=false event is
                    // emitted.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        try {
                            WifiDirectBridge bridge = (WifiDirectBridge) this.target;
                            WifiP2pManager wifiP2pManager = bridge.manager;
                            if (wifiP2pManager != null) {
                                wifiP2pManager.requestConnectionInfo(channel, new ConnectionInfoHandler(bridge));
                                return;
                            }
                            return;
                        } catch (SecurityException e) {
                            Log.w("WifiDirect", "requestConnectionInfo: " + e);
                            return;
                        }
                    }
                    ((WifiDirectBridge) this.target).group = null;
                    ((WifiDirectBridge) this.target).connectionInfo = null;
                    WifiDirectBridge bridge = (WifiDirectBridge) this.target;
                    bridge.emit(MapsKt.mapOf(new Pair("event", "connection"), new Pair("connected", Boolean.FALSE)));
                    return;
                }
                return;
            case 3:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                // A missing status extra yields -1. When BatteryStatusMapper has no name for the
                // value, the sink receives an UNAVAILABLE error instead.
                int status = intent.getIntExtra("status", -1);
                EventChannel.EventSink listener = (EventChannel.EventSink) this.target;
                String statusName = BatteryStatusMapper.statusName(status);
                if (statusName != null) {
                    listener.success(statusName);
                    return;
                } else {
                    listener.error("UNAVAILABLE", "Charging status unavailable", null);
                    return;
                }
            case 4:
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                ((ConnectionReceiver) this.target).onReceive(context, intent);
                return;
            default:
                // Any other kind reacts only to the "close action" broadcast, by finishing the
                // activity.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) this.target).finish();
                    return;
                }
                return;
        }
    }

    /**
     * Builds kind 4, which hands every broadcast to the ConnectionReceiver after the null checks.
     */
    public StateReceiver(ConnectionReceiver connectionReceiver) {
        this.kind = 4;
        this.target = connectionReceiver;
    }

    /**
     * Builds kind 3; only the event sink is kept as the target.
     */
    public StateReceiver(BatteryStatusMapper batteryStatusMapper, EventChannel.EventSink listener) {
        this.kind = 3;
        this.target = listener;
    }
}
