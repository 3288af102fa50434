/*
 * Completion function that turns an async result into a reply. Kind 0 answers a read and kind 1
 * answers a write on the peripheral's GATT server, while kind 2 and any other kind answer a Wi-Fi
 * Direct group-info request on a Flutter MethodChannel result. Read and write results arrive in a
 * ResultWrapper, and a Kotlin failure is handled the same as a missing result. For group info,
 * requestId counts the retries left. When the group is not ready, it posts a CallbackTask of kind
 * 1 that asks again, and the two classes take turns until credentials appear or the count reaches
 * zero.
 */
package app.ble.peripheral;

import app.bridge.WifiDirectBridge;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import u1.ResultWrapper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.net.wifi.p2p.WifiP2pGroup;

public final class GattResultCallback implements Function1 {
    /**
     * For kinds 0 and 1 this is the GATT request id to answer; for kind 2 it is the number of
     * retries left.
     */
    public final int requestId;
    public final Object context;
    public final Object owner;
    public final int kind;

    // constructor for PeripheralState + BluetoothDevice (cases 0 & 1)
    public GattResultCallback(PeripheralState peripheralState, BluetoothDevice bluetoothDevice,
                              int requestId, int kind) {
        this.kind = kind;
        this.owner = peripheralState;
        this.context = bluetoothDevice;
        this.requestId = requestId;
    }

    // constructor for the group info retry case
    public GattResultCallback(io.flutter.plugin.common.MethodChannel.Result group, int requestId,
                              WifiDirectBridge bridge) {
        this.kind = 2;
        this.owner = group;
        this.requestId = requestId;
        this.context = bridge;
    }

    @Override
    public Object invoke(Object value) {
        int kind = this.kind;
        switch (kind) {
            case 0: {
                PeripheralState state = (PeripheralState) this.owner;
                BluetoothDevice device = (BluetoothDevice) this.context;
                value = ((ResultWrapper) value).value;
                // A failed result is treated as no result, so the read gets the failure
                // reply below.
                Object objResult = value instanceof kotlin.Result.Failure ? null : value;
                ReadResult result = (ReadResult) objResult;
                int requestId = this.requestId;
                if (result == null) {
                    BluetoothGattServer server = state.gattServer;
                    if (server != null) {
                        // The failure is sent with an empty payload.
                        server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, new byte[0]);
                    }
                } else {
                    BluetoothGattServer server = state.gattServer;
                    if (server != null) {
                        // A result with no status is sent as 0, which is GATT_SUCCESS.
                        Long statusLong = result.status;
                        int status = statusLong != null
                                ? statusLong.intValue()
                                : 0;
                        server.sendResponse(device, requestId, status, 0, result.payload);
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                PeripheralState state = (PeripheralState) this.owner;
                BluetoothDevice device = (BluetoothDevice) this.context;
                value = ((ResultWrapper) value).value;
                Object objResult = value instanceof kotlin.Result.Failure ? null : value;
                WriteResult result = (WriteResult) objResult;
                BluetoothGattServer server = state.gattServer;
                if (server != null) {
                    // Unlike a read, a failed or null write result still gets a reply: status 0,
                    // offset 0 and the peripheral's default value.
                    Long rawStatus = result != null ? result.status : null;
                    int status = rawStatus != null
                            ? rawStatus.intValue()
                            : 0;
                    Long rawOffset = result != null ? result.offset : null;
                    int offset = rawOffset != null
                            ? rawOffset.intValue()
                            : 0;
                    // A result without a payload also falls back to state.defaultValue.
                    byte[] payload = (result != null && result.payload != null)
                            ? result.payload
                            : state.defaultValue;
                    server.sendResponse(device, this.requestId, status, offset, payload);
                }
                return Unit.INSTANCE;
            }
            default: {
                io.flutter.plugin.common.MethodChannel.Result result = (io.flutter.plugin.common.MethodChannel.Result) this.owner;
                WifiDirectBridge bridge = (WifiDirectBridge) this.context;
                // A null group counts as not ready, so it goes to the retry path.
                WifiP2pGroup group = (WifiP2pGroup) value;
                boolean isGroupOwner;
                if (group != null) {
                    isGroupOwner = group.isGroupOwner();
                } else {
                    isGroupOwner = false;
                }
                String passphrase;
                if (group != null) {
                    passphrase = group.getPassphrase();
                } else {
                    passphrase = null;
                }
                // Ready means this device is the group owner and has a non-empty passphrase.
                if (isGroupOwner && passphrase != null && passphrase.length() != 0) {
                    // GO with credentials → resolve immediately
                    Pair[] pairs = new Pair[] {
                            new Pair("ok", Boolean.TRUE),
                            new Pair("reused", Boolean.FALSE),
                            new Pair("isGo", Boolean.TRUE),
                            new Pair("ssid", group.getNetworkName()),
                            new Pair("psk", group.getPassphrase()),
                            new Pair("goIp", "192.168.49.1")
                    };
                    result.success(kotlin.collections.MapsKt.mapOf(pairs));
                } else {
                    // Not ready yet → retry after a delay while retries remain
                    int retries = this.requestId;
                    if (retries > 0) {
                        CallbackTask callback = new CallbackTask(retries, 1, bridge, result);
                        bridge.handler.postDelayed(callback, 500L);
                    } else {
                        Pair[] pairs = new Pair[] {
                                new Pair("ok", Boolean.FALSE),
                                new Pair("reused", Boolean.FALSE),
                                new Pair("error", "group info timeout")
                        };
                        // A timeout is reported through success with ok set to false, not as a
                        // channel error, so the caller must check ok.
                        result.success(kotlin.collections.MapsKt.mapOf(pairs));
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
