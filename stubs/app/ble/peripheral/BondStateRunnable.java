// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.peripheral;

import android.bluetooth.BluetoothDevice;

public final class BondStateRunnable implements Runnable {
    public BondStateRunnable(PeripheralState state, BluetoothDevice device, int bondState, int kind) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("ble_peripheral");
    }
}
