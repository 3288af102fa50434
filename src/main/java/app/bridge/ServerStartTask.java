/*
 * Does one of two jobs, picked by constructor argument order: (bridge, name) starts the local GATT
 * server plus legacy advertising and scanning, and (key, bridge) removes one pending advert.
 * Starting opens and populates the server only once and reuses bridge.gattServer afterwards. It
 * still restarts the legacy advert and scan on every call, and both jobs return a Boolean.
 */
package app.bridge;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.util.Log;

public final class ServerStartTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final BleBridge owner;
    public final String key;

    public ServerStartTask(BleBridge bridge, String deviceName) {
        this.kind = 0;
        this.owner = bridge;
        this.key = deviceName;
    }

    @Override
    public final Object invoke() {
        if (kind != 0) {
            // Drops one pending advert; stops advertising once none remain
            String removedKey = key;
            BleBridge bridge = owner;
            if (removedKey != null && !bridge.released) {
                bridge.pendingDevices.remove(removedKey);
                if (bridge.pendingDevices.isEmpty()) {
                    // resetState runs only when the last pending advert is gone; the result is
                    // TRUE even when the key is null or the bridge is released.
                    bridge.resetState();
                }
            }
            return Boolean.TRUE;
        }
        BleBridge bridge = owner;
        String deviceName = key;
        if (bridge.released) {
            return false;
        }
        // deviceName must be non-null; an empty name falls back to "AURORA".
        bridge.deviceName = deviceName.length() == 0 ? "AURORA" : deviceName;
        Object bluetoothService = bridge.context.getSystemService("bluetooth");
        BluetoothManager bluetoothManager = null;
        if (bluetoothService instanceof BluetoothManager) {
            bluetoothManager = (BluetoothManager) bluetoothService;
        }
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothGattServer gattServerLocal = bridge.gattServer;
        if (gattServerLocal == null) {
            try {
                // bridge.notifyTask is the server callback; an exception and a null return both
                // end the start with false.
                gattServerLocal = bluetoothManager.openGattServer(bridge.context, bridge.notifyTask);
            } catch (Exception e) {
                Log.e("Ble5", "openGattServer: " + e.getMessage());
                gattServerLocal = null;
            }
            if (gattServerLocal == null) {
                return false;
            }
            BluetoothGattService gattService = new BluetoothGattService(BleBridge.SERVICE_UUID, 0);
            BluetoothGattCharacteristic readCharacteristic =
                    new BluetoothGattCharacteristic(BleBridge.NOTIFY_UUID, 12, 16);
            BluetoothGattCharacteristic writeCharacteristic =
                    new BluetoothGattCharacteristic(BleBridge.WRITE_UUID, 18, 1);
            BluetoothGattDescriptor descriptor =
                    new BluetoothGattDescriptor(BleBridge.CLIENT_CONFIG_UUID, 17);
            // The descriptor is attached to the characteristic under WRITE_UUID, and
            // serverCharacteristic keeps that same object.
            writeCharacteristic.addDescriptor(descriptor);
            gattService.addCharacteristic(readCharacteristic);
            gattService.addCharacteristic(writeCharacteristic);
            try {
                // A failed addService is only logged: the server is still stored, so later calls
                // reuse it without adding the service again.
                gattServerLocal.addService(gattService);
            } catch (Exception e) {
                Log.e("Ble5", "addService: " + e.getMessage());
            }
            bridge.gattServer = gattServerLocal;
            bridge.serverCharacteristic = writeCharacteristic;
        }
        bridge.startLegacyAdvert();
        bridge.startLegacyScan();
        return true;
    }

    public ServerStartTask(String key, BleBridge bridge) {
        this.kind = 1;
        this.key = key;
        this.owner = bridge;
    }
}
