// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.peripheral;

import android.bluetooth.BluetoothDevice;

public final class ProgressCollectorStep {
    public ProgressCollectorStep(PeripheralState state, BluetoothDevice device, int offset, int kind) {
    }
}
