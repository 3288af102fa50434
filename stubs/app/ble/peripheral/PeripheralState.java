// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.peripheral;

import android.bluetooth.BluetoothGattServer;
import android.os.Handler;
import java.util.ArrayList;

public final class PeripheralState {
    public Handler handler;
    public final ArrayList knownDevices = new ArrayList();
    public boolean advertised;
    public BluetoothGattServer gattServer;
    public CallbackChannel channel;
    public byte[] defaultValue;
}
