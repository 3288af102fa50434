/*
 * Runs the server side of a BLE link for BleBridge, keeping the bridge's shared fields in step
 * with GATT server events. A connecting central is refused while its address is blocked. Otherwise
 * it becomes bridge.serverDevice and a delayed GattResponseTask is armed on the worker handler; a
 * disconnect of that same device clears it and the notification queue. Writes and subscriptions
 * set bridge.reconnecting and reach Dart through emitEvent or a posted BleTask, and each sent
 * notification posts another BleTask. Both write handlers answer through respond, which needs
 * bridge.gattServer to be set.
 */
package app.ble.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.bridge.BleBridge;
import app.bridge.BleTask;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * The GATT server callback; kind 1 serves BleBridge: centrals connecting and leaving, writes to
 * the writable characteristic as data events, the client config descriptor, and the next queued
 * notification once one is sent.
 */
public final class NotifyTask extends BluetoothGattServerCallback {
    /** A central that has not written or subscribed by then is dropped. */
    private static final long SILENT_CENTRAL_MS = 15000L;

    public final int kind;
    public final BleBridge bridge;

    public NotifyTask(int kind, BleBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // After release, connection changes are dropped without an event, though the write
        // handlers below still answer requests.
        if (bridge.released) {
            return;
        }
        String address = device.getAddress();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // pendingByKey maps an address to a time before which it may not connect. With a value
            // of now plus 5000, a central reconnecting within 5 s is cancelled and no connected
            // event is sent; a null or past time lets it through.
            Long blockedUntil = bridge.pendingByKey.get(address);
            BluetoothGattServer server = bridge.gattServer;
            if (blockedUntil != null && blockedUntil > System.currentTimeMillis()) {
                if (server != null) {
                    server.cancelConnection(device);
                }
                return;
            }
            bridge.serverDevice = device;
            bridge.reconnecting = false;
            // The incremented counter is handed to the silence check as its check value, so each
            // connection's delayed task carries its own number.
            int check = ++bridge.notifyRetryCount;
            bridge.workerHandler.postDelayed(new GattResponseTask(bridge, check, address, device), SILENT_CENTRAL_MS);
            bridge.emitEvent(MapsKt.mapOf(new Pair("event", "connected"), new Pair("addr", address), new Pair("role", "server")));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && bridge.serverDevice != null
                && address.equals(bridge.serverDevice.getAddress())) {
            // Only a disconnect of the current server device resets state, and one from another
            // address is ignored. Queued notifications are discarded, not kept for the next
            // central.
            bridge.serverDevice = null;
            bridge.notifyQueue.clear();
            bridge.notifying = false;
            bridge.emitEvent(MapsKt.mapOf(new Pair("event", "disconnected"), new Pair("addr", address), new Pair("role", "server")));
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
            boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // Only writes to the NOTIFY_UUID characteristic count as data and get status 0. Any other
        // characteristic gets status 3 and no event. A null value is sent as an empty array.
        boolean writable = BleBridge.NOTIFY_UUID.equals(characteristic.getUuid());
        if (writable && !bridge.released) {
            bridge.reconnecting = true;
            bridge.emitEvent(MapsKt.mapOf(new Pair("event", "data"), new Pair("data", value == null ? new byte[0] : value)));
        }
        respond(device, requestId, responseNeeded, writable ? 0 : 3, offset, value);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
            boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        boolean clientConfig = BleBridge.CLIENT_CONFIG_UUID.equals(descriptor.getUuid());
        if (clientConfig && !bridge.released) {
            // The descriptor value is not inspected, so a write that turns notifications off also
            // records the device and posts task kind 3.
            bridge.serverDevice = device;
            bridge.reconnecting = true;
            bridge.workerHandler.post(new BleTask(bridge, 3));
        }
        respond(device, requestId, responseNeeded, clientConfig ? 0 : 3, offset, value);
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        // Every descriptor read, whatever the descriptor or offset, answers success with the
        // enable-notification value.
        respond(device, requestId, true, 0, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        // A failed send is only logged, and the next task is posted either way.
        if (status != 0) {
            Log.w("Ble5", "notification sent status=" + status);
        }
        bridge.workerHandler.post(new BleTask(bridge, 5));
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        bridge.mtu = mtu;
    }

    /**
     * No response is sent when the central did not ask for one or the GATT server is gone.
     */
    private void respond(BluetoothDevice device, int requestId, boolean responseNeeded, int status, int offset, byte[] value) {
        BluetoothGattServer server = bridge.gattServer;
        if (responseNeeded && server != null) {
            server.sendResponse(device, requestId, status, offset, value);
        }
    }
}
