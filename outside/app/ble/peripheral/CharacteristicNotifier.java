/*
 * Sends a changed-value signal for one characteristic to one connected device through the
 * peripheral's GATT server, and skips the call when no server is open.
 */
package app.ble.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

public final class CharacteristicNotifier implements Runnable {

    /**
     * Selects a branch in run(), but every kind makes the same call.
     */
    public final int kind;

    public final PeripheralState peripheral;

    public final BluetoothDevice device;

    public final BluetoothGattCharacteristic characteristic;

    public CharacteristicNotifier(PeripheralState peripheral, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
        this.kind = i;
        this.peripheral = peripheral;
        this.device = bluetoothDevice;
        this.characteristic = bluetoothGattCharacteristic;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                BluetoothGattServer bluetoothGattServer = this.peripheral.gattServer;
                if (bluetoothGattServer != null) {
                    // The confirm flag is true, so the platform sends an indication, which the
                    // client must acknowledge, instead of a plain notification.
                    bluetoothGattServer.notifyCharacteristicChanged(this.device, this.characteristic, true);
                }
                return;
            default:
                BluetoothGattServer bluetoothGattServer2 = this.peripheral.gattServer;
                if (bluetoothGattServer2 != null) {
                    bluetoothGattServer2.notifyCharacteristicChanged(this.device, this.characteristic, true);
                    return;
                }
                return;
        }
    }
}
