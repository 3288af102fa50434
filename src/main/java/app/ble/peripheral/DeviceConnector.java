/*
 * Asks the peripheral's GATT server to connect to one device, and does nothing when no server is
 * open.
 */
package app.ble.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;

public final class DeviceConnector implements Runnable {

    /**
     * Chooses a branch in run(), though both branches make the same call.
     */
    public final int kind;

    public final PeripheralState peripheral;

    public final BluetoothDevice device;

    public DeviceConnector(PeripheralState peripheral, BluetoothDevice bluetoothDevice, int kind) {
        this.kind = kind;
        this.peripheral = peripheral;
        this.device = bluetoothDevice;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                BluetoothGattServer bluetoothGattServer = this.peripheral.gattServer;
                if (bluetoothGattServer != null) {
                    // The true argument requests an automatic connection, made when the device
                    // becomes available, instead of failing at once if it is out of range.
                    bluetoothGattServer.connect(this.device, true);
                }
                return;
            default:
                BluetoothGattServer bluetoothGattServer2 = this.peripheral.gattServer;
                if (bluetoothGattServer2 != null) {
                    bluetoothGattServer2.connect(this.device, true);
                    return;
                }
                return;
        }
    }
}
