// Compile stand-in for a type of the bluetooth_low_energy plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.central;

import android.bluetooth.BluetoothGattService;
import java.util.HashMap;

public final class CentralManager {
    public final HashMap pendingDiscoveries = new HashMap();
    public final HashMap characteristicWrites = new HashMap();
    public final HashMap descriptorWrites = new HashMap();

    public void addService(String address, BluetoothGattService service) {
        throw new UnsupportedOperationException("bluetooth_low_energy");
    }
}
