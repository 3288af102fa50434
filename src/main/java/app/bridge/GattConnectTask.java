/*
 * Opens one LE GATT client connection to a device address. It does nothing when the bridge is
 * released or a gatt already exists, and it turns lookup or connect exceptions into a disconnected
 * event.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class GattConnectTask implements Function0 {
    public final BleBridge ble;
    public final String address;
    public final boolean autoConnect;

    public GattConnectTask(BleBridge ble, String address, boolean autoConnect) {
        this.ble = ble;
        this.address = address;
        this.autoConnect = autoConnect;
    }

    @Override
    public final Object invoke() {
        if (ble.released || ble.gatt != null) return true;
        BluetoothDevice device;
        try {
            var adapter = ble.bluetoothAdapter;
            // A missing adapter or device returns quietly with no event, unlike the exception
            // paths.
            if (adapter == null) return true;
            device = adapter.getRemoteDevice(address);
            if (device == null) return true;
        } catch (Exception e) {
            Log.e("Ble5", "getRemoteDevice(" + address + "): " + e.getMessage());
            ble.emitEvent(MapsKt.mapOf(new Pair<>("event", "disconnected")));
            return true;
        }
        try {
            // advertCheckTask serves as the GATT callback. Storing the returned gatt makes later
            // calls stop at the first check. invoke always returns true, so callers learn of a
            // failure only through the event.
            ble.gatt = device.connectGatt(ble.context, autoConnect, ble.advertCheckTask, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            Log.e("Ble5", "connectGatt: " + e.getMessage());
            ble.emitEvent(MapsKt.mapOf(new Pair<>("event", "disconnected")));
        }
        return true;
    }
}
